// Document progress: the steps of the document named by the launch params, back to the opener when done.
dws.page({
  'pages/detail/detail': function (root) {
    dws.call('nav.launchInfo').then(function (l) {
      return dws.call('custom.dowaoffice.request', { method: 'GET', path: 'document/progress?' + l.params });
    }).then(function (r) {
      root.innerHTML = '<ol>' + r.data.steps.map(function (s) { return '<li>' + s + '</li>'; }).join('') + '</ol><button id="done">Done</button>';
      root.querySelector('#done').onclick = function () { dws.call('nav.backToApp', { data: { seen: true } }); };
    });
  }
});
