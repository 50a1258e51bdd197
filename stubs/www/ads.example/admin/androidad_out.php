<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
<plist version="1.0">
<dict>
<key>001,stub</key>
<array><string>http://ads.example/click/001</string><string>http://ads.example/img/001_320.png</string><string>http://ads.example/img/001_768.png</string></array>
<key>002,stub</key>
<array><string>http://ads.example/click/002</string><string>http://ads.example/img/002_320.png</string><string>http://ads.example/img/002_768.png</string></array>
</dict>
</plist>
