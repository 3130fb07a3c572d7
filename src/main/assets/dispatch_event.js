(function () {
    var event = new CustomEvent('{type}', { detail: '{detail}' });
    window.dispatchEvent(event);
})();
