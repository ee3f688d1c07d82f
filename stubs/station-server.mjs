// STAND-IN for a measuring station's web server (the station device cannot be had here).
// Start: node stubs/station-server.mjs [port]   (default 8000, listens on 127.0.0.1 only)
// Serves the station paths the program loads: /acidfit/, /acidfit-bridge.html,
// /development/index.tcls, /development.html, /js/app/station-session.js and the measurement
// frames that the head bridge reads (/measurements/<id>/pro/color/color-NNNN.jpg,
// /measurements/<id>/pro/depth/depth-NNNN.bin: 64x48 raw depth, 16-bit little-endian mm).
import {createServer} from 'node:http';

const port = Number(process.argv[2] || 8000);

const page = (title, extra = '', head = false) => `<!doctype html><html lang="de"><head><meta charset="utf-8"><title>${title}</title></head>
<body style="font-family:sans-serif"><style>pre{white-space:pre-wrap}</style>
<h1>${title}</h1>
${head ? '<p><button id="kopf">Kopf rekonstruieren</button></p><pre id="kopfergebnis">–</pre>' : `<p><img id="bild" src="/acidfit/station.svg" alt="Station" width="160" height="120"></p>
<p><a id="download" href="/acidfit/bericht.txt">Bericht herunterladen</a></p>
<p><label>Datei hochladen <input id="datei" type="file" accept=".txt,.png"></label></p>
<h2>Pose</h2><pre id="pose">wartet …</pre>
<h2>Modell</h2><pre id="modell">wartet …</pre>`}
${extra}
<script>
const show = (id, value) => { document.getElementById(id).textContent = typeof value === 'string' ? value : JSON.stringify(value); };
const poll = async () => {
  for (let i = 0; i < 100 && !window.velometrikNativePose; i++) await new Promise(r => setTimeout(r, 100));
  if (!window.velometrikNativePose) return show('pose', 'keine Desktop-Brücke');
  try { show('pose', await window.velometrikNativePose.capabilities()); } catch (e) { show('pose', 'Fehler: ' + e); }
};
if (!document.getElementById('kopf')) { poll(); fetch('/models/rtmw.onnx', {method: 'HEAD', cache: 'no-store'})
  .then(r => show('modell', r.status + ' ' + r.statusText + ' ' + (r.headers.get('X-Velometrik-Model-Source') || 'Station')))
  .catch(e => show('modell', 'Fehler: ' + e)); }
else document.getElementById('kopf').onclick = async () => {
  show('kopfergebnis', 'läuft …');
  const r = await fetch('/head/reconstruct', {method: 'POST', body: JSON.stringify({measurementId: 'demo', frames: 2})});
  show('kopfergebnis', r.status + ' ' + await r.text());
};
</script></body></html>`;

const frame = (origin, path) => `<iframe src="${path}?parentOrigin=${encodeURIComponent(origin)}" width="900" height="260"></iframe>`;

const depth = index => {
  // A sphere of radius 20 samples in front of a background 900 mm away; the centre moves per frame.
  const data = Buffer.alloc(64 * 48 * 2);
  for (let y = 0; y < 48; y++) for (let x = 0; x < 64; x++) {
    const dx = x - 32 - index, dy = y - 24, r2 = dx * dx + dy * dy;
    data.writeUInt16LE(r2 < 400 ? Math.round(600 - Math.sqrt(400 - r2) * 5) : 900, (y * 64 + x) * 2);
  }
  return data;
};

const send = (res, status, type, body, headers = {}) => {
  res.writeHead(status, {'Content-Type': type, 'Cache-Control': 'no-store', ...headers});
  res.end(body);
};

createServer((req, res) => {
  const url = new URL(req.url, 'http://' + (req.headers.host || '127.0.0.1:' + port));
  const origin = url.origin, path = url.pathname;
  let m;
  if (path === '/') return send(res, 302, 'text/plain', '', {Location: '/acidfit/'});
  if (path === '/acidfit/') return send(res, 200, 'text/html; charset=utf-8', page('Station (Stand-in)', frame(origin, '/acidfit-bridge.html')));
  if (path === '/acidfit-bridge.html') return send(res, 200, 'text/html; charset=utf-8', page('Bridge', '', true));
  if (path === '/development/index.tcls') return send(res, 200, 'text/html; charset=utf-8', page('Demo-Seite', frame(origin, '/development.html')));
  if (path === '/development.html') return send(res, 200, 'text/html; charset=utf-8', page('Entwicklung', '', true));
  if (path === '/js/app/station-session.js') return send(res, 200, 'text/javascript', 'export const stationUrl = path => new URL(path, location.origin).toString();\n');
  if (path === '/acidfit/station.svg') return send(res, 200, 'image/svg+xml', '<svg xmlns="http://www.w3.org/2000/svg" width="160" height="120"><rect width="160" height="120" fill="#2a6"/><circle cx="80" cy="60" r="40" fill="#fff"/></svg>');
  if (path === '/acidfit/bericht.txt') return send(res, 200, 'text/plain; charset=utf-8', 'Messbericht der Stand-in-Station\n', {'Content-Disposition': 'attachment; filename="bericht.txt"'});
  if ((m = path.match(/^\/measurements\/([\w-]+)\/pro\/color\/color-(\d{4})\.jpg$/))) return send(res, 200, 'image/jpeg', Buffer.from('color ' + m[1] + ' ' + m[2]));
  if ((m = path.match(/^\/measurements\/([\w-]+)\/pro\/depth\/depth-(\d{4})\.bin$/))) return send(res, 200, 'application/octet-stream', depth(Number(m[2])));
  send(res, 404, 'text/plain', 'not found');
}).listen(port, '127.0.0.1', () => console.log('Station stand-in on http://127.0.0.1:' + port + '/'));
