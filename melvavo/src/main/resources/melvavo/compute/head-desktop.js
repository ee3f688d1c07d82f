// Publishes the desktop head host to the station page as window.velometrikNativeHead and answers
// the page's fetches to <station>/head/capabilities and <station>/head/reconstruct (POST to start,
// DELETE to cancel) locally instead of on the station.
const installDesktopHeadFetchAdapter = async (target, host, importStationSession) => {
  Object.defineProperty(target, 'velometrikNativeHead', {configurable: true, writable: false, value: Object.freeze(host)});
  let prefix = '/head/';
  try { prefix = new URL((await importStationSession()).stationUrl('/head/'), target.location.href).pathname; } catch (_) {}
  const stationFetch = target.fetch.bind(target);
  const json = (value, status = 200) => new Response(JSON.stringify(value), {status, headers: {'Content-Type': 'application/json'}});
  target.fetch = async (resource, options = {}) => {
    const url = new URL(resource instanceof Request ? resource.url : String(resource), target.location.href);
    const method = (options.method || (resource instanceof Request ? resource.method : 'GET')).toUpperCase();
    if (url.origin !== target.location.origin || !url.pathname.startsWith(prefix)) return stationFetch(resource, options);
    const action = url.pathname.slice(prefix.length);
    try {
      if (action === 'capabilities' && method === 'GET') return json(await host.capabilities());
      if (action === 'reconstruct' && method === 'POST') return json(await host.reconstruct(JSON.parse(options.body || '{}'), {signal: options.signal}));
      if (action === 'reconstruct' && method === 'DELETE') { await host.cancel(); return json({cancelled: true}); }
    } catch (e) {
      return json({error: String(e.message || e)}, 502);
    }
    return stationFetch(resource, options);
  };
};
