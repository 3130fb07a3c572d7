(function () {
    var style = document.createElement('style');
    style.id = 'native-login-hidden';
    style.textContent = 'body { visibility: hidden; }';
    document.head.appendChild(style);
    window.addEventListener('focus', function () {
        var hidden = document.getElementById('native-login-hidden');
        if (hidden) { hidden.parentNode.removeChild(hidden); }
    }, { once: true });
})();
