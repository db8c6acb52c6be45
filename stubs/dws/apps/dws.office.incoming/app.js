// Incoming documents: a tab bar (inbox, search) and a detail page that can follow the document's progress.
function list(root, q) {
  dws.call('custom.dowaoffice.request', { method: 'GET', path: 'document/list' + (q ? '?q=' + encodeURIComponent(q) : '') }).then(function (r) {
    root.querySelector('ul').innerHTML = r.data.map(function (d) { return '<li data-id="' + d.arcID + '">' + d.title + '</li>'; }).join('');
  });
}
dws.page({
  'pages/list/list': function (root) {
    root.innerHTML = '<ul></ul>'; list(root);
    root.onclick = function (e) { var id = e.target.getAttribute('data-id'); if (id) dws.call('nav.open', { url: '/pages/detail/detail?arcID=' + id }); };
  },
  'pages/search/search': function (root) {
    root.innerHTML = '<input id="q"><ul></ul>';
    root.querySelector('#q').onchange = function (e) { list(root, e.target.value); };
  },
  'pages/detail/detail': function (root, info) {
    root.innerHTML = '<p id="doc"></p><button id="progress">Progress</button><button id="files">Attachments</button>';
    root.querySelector('#progress').onclick = function () { dws.call('nav.openApp', { appId: 'dws.office.progress', path: 'pages/detail/detail', params: info.query }); };
    root.querySelector('#files').onclick = function () { dws.call('nav.openApp', { appId: 'dws.office.attachments', params: info.query }); };
  }
});
