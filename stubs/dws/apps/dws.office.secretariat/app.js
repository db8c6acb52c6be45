// Secretariat: the transfer named by the page query, and whether it came to be stored at once (autoStore=1).
dws.page({
  'pages/detail/detail': function (root, info) {
    var q = {};
    (info.query || '').split('&').forEach(function (kv) { var p = kv.split('='); q[p[0]] = p[1]; });
    root.innerHTML = '<p>' + q.trfID + '</p><p>' + (q.autoStore === '1') + '</p>';
  }
});
