// Attachments: names the document it was opened for, back to the opener when done.
dws.page({
  'pages/list/list': function (root) {
    dws.call('nav.launchInfo').then(function (l) {
      root.innerHTML = '<p>' + l.params + '</p><button id="done">Done</button>';
      root.querySelector('#done').onclick = function () { dws.call('nav.backToApp', {}); };
    });
  }
});
