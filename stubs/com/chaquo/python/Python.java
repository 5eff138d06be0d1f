/*
 * Runs Python code in a child python3 process instead of inside the app's own process as Chaquopy
 * does, passing each call across as a numbered JSON request.
 */
package com.chaquo.python;

import com.chaquo.python.android.AndroidPlatform;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for Chaquopy's Python (its runtime cannot load on a JVM): the machine's /usr/bin/python3 runs
 * {@link #RUNNER} as a child process, which imports the app's modules and runs the calls that {@link PyObject}
 * sends it, one thread each, as JSON lines over its standard input and output (a string result comes back
 * whole, other objects stay there by number). A module {@code m} is the file {@code m.py} on the class path
 * (the build copies {@code src/main/python} there). URLs the module hands to yt-dlp are mapped through the
 * same {@code standin.hosts} setting as standin.HostMap.
 */
public class Python {
    private static final String RUNNER = """
            import importlib, json, sys, threading
            out, sys.stdout, lock, objects, hosts = sys.stdout, sys.stderr, threading.Lock(), {}, []
            def mapped(url):
                best = max((h for h in hosts if url.startswith(h[0].strip())), key=lambda h: len(h[0].strip()), default=None)
                return url if best is None else best[1].strip() + url[len(best[0].strip()):]
            def map_yt_dlp():
                m = sys.modules.get("yt_dlp")
                if m and not hasattr(m.YoutubeDL.extract_info, "mapped"):
                    extract = m.YoutubeDL.extract_info
                    def extract_info(self, url, *args, **kwargs):
                        return extract(self, mapped(url), *args, **kwargs)
                    extract_info.mapped = True
                    m.YoutubeDL.extract_info = extract_info
            def keep(value):
                if value is None:
                    return None
                if isinstance(value, str):
                    return {"id": 0, "str": value}
                with lock:
                    objects[len(objects) + 1] = value
                    return {"id": len(objects), "str": str(value)}
            def handle(request):
                hosts[:] = [p.split("=", 1) for p in (request.get("hosts") or "").split(",") if "=" in p]
                try:
                    if request["op"] == "import":
                        if request["path"] not in sys.path:
                            sys.path.insert(0, request["path"])
                        result = keep(importlib.import_module(request["name"]))
                    elif request["op"] == "get":
                        result = keep(getattr(objects[request["obj"]], request["name"], None))
                    else:
                        target = objects[request["obj"]]
                        if request.get("name"):
                            target = getattr(target, request["name"])
                        result = keep(target(*request["args"]))
                    map_yt_dlp()
                    answer = {"n": request["n"], "result": result}
                except BaseException as e:
                    answer = {"n": request["n"], "error": "%s: %s" % (type(e).__name__, e)}
                with lock:
                    out.write(json.dumps(answer) + "\\n")
                    out.flush()
            for line in sys.stdin:
                threading.Thread(target=handle, args=(json.loads(line),), daemon=True).start()
            """;

    private static boolean started;
    private static Python instance;

    private final Process process;
    private final Writer input;
    private final AtomicInteger requests = new AtomicInteger();
    private final Map<Integer, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();

    private Python() throws IOException {
        ProcessBuilder builder = new ProcessBuilder("/usr/bin/python3", "-u", "-c", RUNNER)
                .redirectError(ProcessBuilder.Redirect.INHERIT);
        process = builder.start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(this::readAnswers, "python-answers");
        reader.setDaemon(true);
        reader.start();
    }

    public static synchronized boolean isStarted() {
        return started;
    }

    /**
     * The platform argument is ignored and nothing runs yet, whereas Chaquopy starts its
     * interpreter here; in this stub the child process starts on the first getInstance call.
     */
    public static synchronized void start(AndroidPlatform platform) {
        started = true;
    }

    public static synchronized Python getInstance() {
        if (!started) throw new IllegalStateException("Python is not started");
        // A dead child process is replaced by a fresh one, which drops every object number the old
        // one held; Chaquopy keeps a single interpreter for the life of the app.
        if (instance == null || !instance.process.isAlive()) {
            try {
                instance = new Python();
            } catch (IOException e) {
                throw new RuntimeException("cannot run /usr/bin/python3", e);
            }
        }
        return instance;
    }

    public PyObject getModule(String name) {
        URL source = Python.class.getClassLoader().getResource(name.replace('.', '/') + ".py");
        // A module is found only as a plain .py file on the class path, and a missing one gives a
        // plain RuntimeException, where Chaquopy throws its PyException.
        if (source == null || !source.getProtocol().equals("file"))
            throw new RuntimeException("ModuleNotFoundError: No module named '" + name + "'");
        String path = new File(source.getPath()).getParentFile().getAbsolutePath();
        for (int dots = name.split("\\.").length - 1; dots > 0; dots--) path = new File(path).getParent();
        try {
            return send(new JSONObject().put("op", "import").put("name", name).put("path", path));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    PyObject request(String op, int object, String name, Object[] args) {
        try {
            return send(new JSONObject().put("op", op).put("obj", object).put("name", name)
                    .put("args", args == null ? null : new JSONArray(args)));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** Sends one request and waits for its answer; a Python exception comes back as a RuntimeException. */
    private PyObject send(JSONObject request) throws JSONException {
        int number = requests.incrementAndGet();
        CompletableFuture<JSONObject> answer = new CompletableFuture<>();
        pending.put(number, answer);
        try {
            synchronized (input) {
                input.write(request.put("n", number).put("hosts", System.getProperty("standin.hosts")) + "\n");
                input.flush();
            }
            JSONObject result = answer.get();
            // A Python exception arrives as a plain RuntimeException whose message is the type
            // name and text, not as Chaquopy's PyException.
            if (result.has("error")) throw new RuntimeException(result.getString("error"));
            JSONObject value = result.optJSONObject("result");
            return value == null ? null : new PyObject(this, value.getInt("id"), value.getString("str"));
        } catch (IOException | ExecutionException e) {
            throw new RuntimeException("the Python process ended", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } finally {
            pending.remove(number);
        }
    }

    private void readAnswers() {
        try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = output.readLine()) != null; ) {
                JSONObject answer = new JSONObject(line);
                CompletableFuture<JSONObject> waiting = pending.get(answer.getInt("n"));
                if (waiting != null) waiting.complete(answer);
            }
        } catch (IOException | JSONException ignored) {
            // the process ended or wrote something else
        }
        for (CompletableFuture<JSONObject> waiting : pending.values())
            waiting.completeExceptionally(new IOException("the Python process ended"));
    }
}
