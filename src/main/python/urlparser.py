"""The app's Python module: stream formats and mixes of a video through yt-dlp.

parse_url(url) -> JSON array of {"format_id", "url"} (an "hls" entry for an HLS manifest first);
read_mix(video_id) -> JSON array of {"id"} of the video's mix; both give {"parser-error": message} on failure.
load_yt_dlp(path) loads the yt-dlp release at path and gives None, or "ErrorType: message".
"""
import json
import sys

try:
    import yt_dlp
except ImportError:
    yt_dlp = None

OPTIONS = {"quiet": True, "no_warnings": True, "skip_download": True}


def load_yt_dlp(path):
    global yt_dlp
    try:
        for name in [m for m in sys.modules if m == "yt_dlp" or m.startswith("yt_dlp.")]:
            del sys.modules[name]
        if path not in sys.path:
            sys.path.insert(0, path)
        import yt_dlp as module
        yt_dlp = module
        return None
    except BaseException as e:
        return "%s: %s" % (type(e).__name__, e)


def parse_url(url):
    try:
        with yt_dlp.YoutubeDL(OPTIONS) as ydl:
            info = ydl.extract_info(url, download=False)
        found = info.get("formats") or [info]
        formats = [{"format_id": f.get("format_id"), "url": f["url"]} for f in found if f.get("url")]
        manifests = [f["manifest_url"] for f in found if f.get("protocol", "").startswith("m3u8") and f.get("manifest_url")]
        if manifests:
            formats.insert(0, {"format_id": "hls", "url": manifests[0]})
        return json.dumps(formats)
    except Exception as e:
        return json.dumps({"parser-error": str(e)})


def read_mix(video_id):
    try:
        url = "https://www.youtube.com/watch?v=%s&list=RD%s" % (video_id, video_id)
        with yt_dlp.YoutubeDL(dict(OPTIONS, extract_flat="in_playlist")) as ydl:
            info = ydl.extract_info(url, download=False)
        return json.dumps([{"id": e["id"]} for e in info.get("entries") or [] if e and e.get("id")])
    except Exception as e:
        return json.dumps({"parser-error": str(e)})
