// STAND-IN for the head-reconstruction host that the packaged head bundle starts (the real engine
// cannot be had here). Start: NativeHeadRuntime with -Dmelvavo.head.root=<repo>/stubs/head.
// Reads one binding line {"origin","token","workers"} on stdin, prints one capabilities line and
// serves 127.0.0.1 HTTP until stdin closes. Every request must carry the bound Origin and the
// X-Velometrik-Head-Token header. A job collects color and raw depth frames (16-bit little-endian
// millimetres) and its run returns statistics computed from them.
import {createHash, randomBytes} from 'node:crypto';
import {readFileSync} from 'node:fs';
import {createServer} from 'node:http';
import {createInterface} from 'node:readline';

const engineSha256 = createHash('sha256').update(readFileSync(new URL(import.meta.url))).digest('hex');
const jobs = new Map();
const lines = createInterface({input: process.stdin});
let binding = null, caps = null;

const reply = (res, status, value) => {
  const body = value === undefined ? Buffer.alloc(0) : Buffer.from(JSON.stringify(value));
  res.writeHead(status, {'Content-Type': 'application/json', 'Content-Length': body.length, Connection: 'close'});
  res.end(body);
};

const run = job => {
  let valid = 0, sum = 0, min = Infinity, max = 0, colorBytes = 0;
  for (const frame of job.frames.values()) {
    colorBytes += frame.color ? frame.color.length : 0;
    const depth = frame['depth-raw'];
    for (let i = 0; depth && i + 1 < depth.length; i += 2) {
      const mm = depth.readUInt16LE(i);
      if (mm === 0) continue;
      valid++; sum += mm; min = Math.min(min, mm); max = Math.max(max, mm);
    }
  }
  if (valid === 0) return null;
  return {backend: 'stand-in', measurementId: job.measurementId, frames: job.frames.size, colorBytes,
    depth: {validSamples: valid, minMm: min, maxMm: max, meanMm: Math.round(sum / valid)}};
};

const handle = (req, res, body) => {
  if (req.headers.origin !== binding.origin || req.headers['x-velometrik-head-token'] !== binding.token) return reply(res, 403, {error: 'forbidden'});
  const path = req.url.split('/').filter(Boolean);
  const job = jobs.get(path[1]);
  if (req.method === 'GET' && req.url === '/capabilities') return reply(res, 200, caps);
  if (req.method === 'POST' && req.url === '/jobs') {
    let input;
    try { input = JSON.parse(body.toString('utf8')); } catch (_) { return reply(res, 400, {error: 'invalid job'}); }
    const id = randomBytes(16).toString('hex');
    jobs.set(id, {id, measurementId: String(input.measurementId), expected: Number(input.frames) || 1, frames: new Map(), result: null});
    return reply(res, 201, {id});
  }
  if (req.method === 'DELETE' && req.url === '/jobs') { jobs.clear(); return reply(res, 200, {ok: true}); }
  if (!job) return reply(res, 404, {error: 'unknown job'});
  if (req.method === 'GET' && path.length === 2) return reply(res, 200, {id: job.id, frames: job.frames.size, result: job.result});
  if (req.method === 'DELETE' && path.length === 2) { jobs.delete(job.id); return reply(res, 200, {ok: true}); }
  if (req.method === 'PUT' && path[2] === 'frames' && path.length === 5) {
    const frame = job.frames.get(path[3]) || {};
    frame[path[4]] = body;
    job.frames.set(path[3], frame);
    return reply(res, 200, {ok: true});
  }
  if (req.method === 'POST' && path[2] === 'run') {
    if (job.frames.size < job.expected) return reply(res, 409, {error: 'frames missing'});
    job.result = run(job);
    return job.result ? reply(res, 200, job.result) : reply(res, 422, {error: 'no depth samples'});
  }
  return reply(res, 404, {error: 'not found'});
};

const server = createServer((req, res) => {
  const chunks = [];
  req.on('data', chunk => chunks.push(chunk));
  req.on('end', () => handle(req, res, Buffer.concat(chunks)));
});

lines.once('line', line => {
  binding = JSON.parse(line);
  server.listen(0, '127.0.0.1', () => {
    caps = {available: true, backend: 'stand-in', engineSha256, workers: binding.workers,
      endpoint: 'http://127.0.0.1:' + server.address().port + '/'};
    process.stdout.write(JSON.stringify(caps) + '\n');
  });
});
lines.on('close', () => process.exit(0));
