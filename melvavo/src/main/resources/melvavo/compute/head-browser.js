// Head client for station pages: talks to the local head host through the request paths that
// NativeHeadBridge.allowedRequest permits (capabilities, jobs, frames, run, delete).
const compatibleHeadClient = caps => !!caps && caps.available === true
  && typeof caps.endpoint === 'string' && /^[a-f0-9]{64}$/.test(String(caps.engineSha256 || ''));

const createHeadClientHost = ({endpoint, token, fetchImpl, readResource}) => {
  let controller = null, jobId = null;
  const send = async (method, path, body, signal) => {
    const response = await fetchImpl(new URL(path, endpoint).toString(), {method, body, signal,
      headers: {'X-Velometrik-Head-Token': token}});
    const text = await response.text();
    const data = text ? JSON.parse(text) : {};
    if (!response.ok) throw new Error(data.error || ('Head host HTTP ' + response.status));
    return data;
  };
  const capabilities = () => send('GET', '/capabilities');
  const reconstruct = async (input, options = {}) => {
    const frames = Math.max(1, Math.min(9999, Number(input.frames) || 1));
    controller = new AbortController();
    const signal = controller.signal;
    options.signal?.addEventListener('abort', () => controller.abort(), {once: true});
    const job = await send('POST', '/jobs', JSON.stringify({measurementId: String(input.measurementId), frames}), signal);
    jobId = job.id;
    try {
      for (let index = 1; index <= frames; index++) {
        const n = String(index).padStart(4, '0');
        await send('PUT', '/jobs/' + jobId + '/frames/' + n + '/color', await readResource(input.measurementId, index, 'color', signal), signal);
        await send('PUT', '/jobs/' + jobId + '/frames/' + n + '/depth-raw', await readResource(input.measurementId, index, 'depth', signal), signal);
      }
      return await send('POST', '/jobs/' + jobId + '/run', '', signal);
    } finally {
      await send('DELETE', '/jobs/' + jobId).catch(() => {});
      jobId = null;
    }
  };
  const cancel = async () => {
    controller?.abort();
    await send('DELETE', '/jobs');
  };
  return {capabilities, reconstruct, cancel};
};
