// Service worker: keeps the scripts and style sheets of the pages for offline use (files the
// server does not have are skipped).
var PICAPPORT_CACHE = "picapport-{{AppcacheTimestamp}}-{{UserThemeHash}}";
var PICAPPORT_FILES = `{{AllScriptsAndCSS}}`.split("\n").filter(function (f) { return f.length > 0; });

self.addEventListener("install", function (event) {
    event.waitUntil(caches.open(PICAPPORT_CACHE).then(function (cache) {
        return Promise.all(PICAPPORT_FILES.map(function (f) { return cache.add(f).catch(function () { return null; }); }));
    }));
});

self.addEventListener("fetch", function (event) {
    event.respondWith(caches.match(event.request).then(function (hit) { return hit || fetch(event.request); }));
});
