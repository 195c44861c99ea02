// Injected into each page: finds its video and audio elements and reports them to the app
// through the "playto" interface. .m3u and .pls sources are playlists the app expands.
(function () {
    var playto = window.playto;
    if (!playto) return;

    function source(element) {
        if (element.currentSrc) return element.currentSrc;
        if (element.src) return element.src;
        var child = element.querySelector('source[src]');
        return child ? child.src : null;
    }

    function isPlaylist(url) {
        return /\.(m3u|pls)(\?|#|$)/i.test(url);
    }

    var videos = document.getElementsByTagName('video');
    var audios = document.getElementsByTagName('audio');
    if (videos.length + audios.length > 0) playto.setNumVideos(videos.length + audios.length);

    for (var i = 0; i < videos.length; i++) {
        var url = source(videos[i]);
        if (!url) continue;
        if (videos[i].poster) playto.setThumbUrl(videos[i].poster);
        playto.setNumVideos(-1);
        if (isPlaylist(url)) playto.playVideoPlaylist(url, 0);
        else playto.play(url);
        return;
    }

    for (var j = 0; j < audios.length; j++) {
        var src = source(audios[j]);
        if (!src) continue;
        if (isPlaylist(src)) playto.playAudioPlaylist(src);
        else playto.playAudio(src);
        return;
    }
})();
