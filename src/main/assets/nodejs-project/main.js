// The local site: answers /api/koma for the app's readiness check and serves the TV page.
const http = require('http');
const fs = require('fs');
const path = require('path');

const page = `<!doctype html>
<html><head><meta charset="utf-8"><title>Koma</title></head>
<body style="background:#000;color:#fff;font-family:sans-serif">
<h1>Koma</h1><pre id="log"></pre>
<script>
function show(text) { document.getElementById('log').textContent += text + '\\n'; }
window.__komaTv = { key: function (name) { show('key ' + name); } };
window.__komaBack = function () { return false; };
window.addEventListener('koma:tv-voice', function (e) { show('voice ' + JSON.stringify(e.detail)); });
window.addEventListener('koma:sync-error', function (e) { show('sync error ' + e.detail); });
show('page ' + location.pathname + location.search);
</script></body></html>
`;

const server = http.createServer((req, res) => {
  if (req.method !== 'GET') {
    res.writeHead(405);
    res.end();
  } else if (req.url.split('?')[0] === '/api/koma') {
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end('{"koma":true}\n');
  } else {
    res.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' });
    res.end(page);
  }
});

server.listen(0, '127.0.0.1', () => {
  fs.writeFileSync(path.join(__dirname, '..', 'koma-site.port'), String(server.address().port));
});
