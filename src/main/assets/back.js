(function () {
    if (window.JeeneeBrowserAPI && typeof window.JeeneeBrowserAPI.goBack === 'function') {
        window.JeeneeBrowserAPI.goBack();
    } else {
        JeeneeAndroid.goBack(window.history.length > 1);
    }
})();
