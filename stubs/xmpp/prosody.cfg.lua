-- Stand-in for the XMPP servers the app's accounts use (Google Talk, Facebook chat, custom
-- servers): Debian's prosody on loopback, one virtual host per account domain the runs use.
-- Started and stopped by stubs/xmpp/server, which sets the data folder.
data_path = ENV_PROSODY_DATA
pidfile = ENV_PROSODY_DATA .. "/prosody.pid"
log = { info = ENV_PROSODY_DATA .. "/prosody.log" }
certificates = ENV_PROSODY_DATA

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster"; "saslauth"; "disco"; "vcard"; "ping" }
modules_disabled = { "s2s"; "tls" }
authentication = "internal_hashed"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true

VirtualHost "localhost"
VirtualHost "gmail.com"
VirtualHost "chat.facebook.com"
