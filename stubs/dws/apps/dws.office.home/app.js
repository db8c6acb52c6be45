// Office home: the office mini-apps, a mail read through the office server, the account page.
dws.page({
  'pages/index/index': function (root) {
    dws.call('custom.dowaoffice.profile').then(function (p) { root.insertAdjacentHTML('afterbegin', '<h1>' + (p.fullName || p.userName) + '</h1>'); });
    dws.call('app.children').then(function (apps) {
      apps.forEach(function (a) {
        var b = document.createElement('button'); b.textContent = a.name;
        b.onclick = function () { dws.call('nav.openApp', { appId: a.appId }); };
        root.appendChild(b);
      });
    });
    root.insertAdjacentHTML('beforeend', '<a id="me">Account</a>');
    root.querySelector('#me').onclick = function () { dws.call('nav.open', { url: '/pages/me/me' }); };
  },
  'pages/mail-detail/mail-detail': function (root, info) {
    dws.call('custom.dowaoffice.request', { method: 'GET', path: 'mail/detail?' + info.query }).then(function (r) {
      root.innerHTML = '<h2>' + r.data.title + '</h2><p>' + r.data.body + '</p>';
    });
  },
  'pages/me/me': function (root) {
    root.innerHTML = '<button id="out">Sign out</button>';
    root.querySelector('#out').onclick = function () { dws.call('custom.dowaoffice.signOut'); };
  }
});
