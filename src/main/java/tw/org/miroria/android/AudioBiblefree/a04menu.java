/*
 * Declares an empty class in the app package, with no members.
 */
package tw.org.miroria.android.AudioBiblefree;

public class a04menu {}
