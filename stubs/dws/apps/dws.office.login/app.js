// Sign-in pages: phone and password, then the OTP step when the account asks for it.
function form(root, fields, label, submit) {
  root.innerHTML = fields.map(function (f) { return '<input id="' + f[0] + '" type="' + f[1] + '" placeholder="' + f[2] + '">'; }).join('') +
    '<button id="go">' + label + '</button><p id="msg"></p>';
  root.querySelector('#go').onclick = function () {
    var v = {}; fields.forEach(function (f) { v[f[0]] = root.querySelector('#' + f[0]).value; });
    submit(v).catch(function (e) { root.querySelector('#msg').textContent = e.message; });
  };
}
dws.page({
  'pages/login/login': function (root) {
    form(root, [['phone', 'tel', 'Phone'], ['password', 'password', 'Password']], 'Sign in', function (v) {
      return dws.call('custom.dowaoffice.signIn', v).then(function (r) {
        if (r.step === 'otp') return dws.call('nav.open', { url: '/pages/otp/otp' });
      });
    });
    root.insertAdjacentHTML('beforeend', '<a id="forgot">Forgot password</a>');
    root.querySelector('#forgot').onclick = function () { dws.call('nav.open', { url: '/pages/forgot/forgot' }); };
  },
  'pages/otp/otp': function (root) {
    form(root, [['otp', 'text', 'Code']], 'Verify', function (v) { return dws.call('custom.dowaoffice.verifyOtp', v); });
    root.insertAdjacentHTML('beforeend', '<a id="resend">Send again</a> <a id="cancel">Cancel</a>');
    root.querySelector('#resend').onclick = function () { dws.call('custom.dowaoffice.resendOtp'); };
    root.querySelector('#cancel').onclick = function () {
      dws.call('custom.dowaoffice.cancelOtp').then(function () { return dws.call('nav.back'); });
    };
  },
  'pages/forgot/forgot': function (root) {
    form(root, [['phone', 'tel', 'Phone']], 'Send', function (v) {
      return dws.call('custom.dowaoffice.forgotPassword', v).then(function () { return dws.call('nav.back'); });
    });
  }
});
