// Page side of the DWS bridge, added to every package by the DWS backend stand-in: the handshake,
// calls (inv -> rep) and broadcasts, over DwsBridge.postMessage and window.__dwsBridgeRecv.
(function () {
  var next = 1, waiting = {}, topics = {}, ready;
  var opened = new Promise(function (r) { ready = r; });
  window.__dwsBridgeRecv = function (text) {
    var f = JSON.parse(text), w = waiting[f.id];
    if (f.t === 'hsa') ready(f);
    else if (f.t === 'rep' && w) { delete waiting[f.id]; if (f.ok) w[0](f.d); else w[1](f.e); }
    else if (f.t === 'evt' && f.id === 0) (topics[f.api] || []).forEach(function (l) { l(f.d); });
  };
  window.dws = {
    call: function (api, p) {
      return opened.then(function () {
        return new Promise(function (ok, fail) {
          var id = next++; waiting[id] = [ok, fail];
          DwsBridge.postMessage(JSON.stringify({ t: 'inv', id: id, api: api, p: p || {} }));
        });
      });
    },
    on: function (topic, l) { (topics[topic] = topics[topic] || []).push(l); },
    page: function (views) {
      dws.call('page.info').then(function (info) {
        var root = document.querySelector('dws-root');
        root.innerHTML = '';
        (views[info.route] || views[Object.keys(views)[0]])(root, info);
      });
    }
  };
  DwsBridge.postMessage(JSON.stringify({ t: 'hs', v: 1, app: document.documentElement.getAttribute('data-app') }));
})();
