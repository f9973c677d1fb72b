// Password encryption code of the sign-in service, version {{CcUserManager2CryptCodeVersion}}.
{{CcUserManager2CryptCode}}
var picapportCryptCodeVersion = "{{CcUserManager2CryptCodeVersion}}";
