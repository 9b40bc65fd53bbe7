/*
 * Hosts web pages in an Android WebView inside Compose screens, and handles file downloads, back
 * navigation and a demo-mode address rewrite for them. WebViewPage wraps XzWebView in a Scaffold
 * with a top bar and wires the system back key to backFromWeb. XzWebView builds its WebView once
 * through createWebView and reloads it only when the url parameter changes. When the page starts a
 * download, the listener stores a WebDownload in remembered state, which raises a confirm dialog.
 * Confirming starts performWebDownload on a background thread, which updates the task's progress
 * and status, records the saved file and can raise an install dialog for APKs. The JavaScript
 * constants are self-guarding page patches.
 */
package com.rennono.nasagant.ui.web

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.rennono.nasagant.App
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.offline.OfflineFileEntry
import com.rennono.nasagant.offline.OfflineFiles
import com.rennono.nasagant.wkdemo.WkDemoServer
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.net.URLDecoder
import okhttp3.Request

// 页面执行复制命令成功时显示「已复制」提示
private const val COPY_TOAST_JS = """
(function(){
  if (window.__copyToastPatch) return; window.__copyToastPatch = 1;
  try {
    var orig = document.execCommand ? document.execCommand.bind(document) : null;
    if (!orig) return;
    document.execCommand = function (cmd, ui, val) {
      var ok = false;
      try { ok = orig(cmd, ui, val); } catch (e) { throw e; }
      if (ok && String(cmd).toLowerCase() === 'copy') {
        try {
          var t = document.createElement('div');
          t.textContent = '已复制';
          t.style.cssText = 'position:fixed;left:50%;bottom:18%;transform:translateX(-50%);background:rgba(20,40,70,.88);color:#fff;padding:8px 18px;border-radius:20px;font-size:14px;z-index:2147483647;pointer-events:none;transition:opacity .3s;';
          (document.body || document.documentElement).appendChild(t);
          setTimeout(function () { t.style.opacity = '0'; }, 1500);
          setTimeout(function () { if (t.parentNode) t.parentNode.removeChild(t); }, 2000);
        } catch (e) {}
      }
      return ok;
    };
  } catch (e) {}
})();
"""

/**
 * Page script that removes the "wv" token from navigator.userAgent by redefining the getter, so
 * page code sees a browser-style agent string. It returns early if the token is absent, and the
 * window.__dlPatch flag makes repeated injection into the same page a no-op.
 */
private const val DL_PATCH_JS = """
(function(){
  if (window.__dlPatch) return; window.__dlPatch = 1;
  try {
    var ua = navigator.userAgent || '';
    if (!/\bwv\b/.test(ua)) return;
    var fixed = ua.replace(/;\s*wv\b/g, '').replace(/\bwv\b/g, '').replace(/\s{2,}/g, ' ').trim();
    Object.defineProperty(navigator, 'userAgent', { get: function () { return fixed; }, configurable: true });
  } catch (e) {}
})();
"""

private const val INSET_PATCH_JS = ""

/**
 * Page script for arrow-key spatial navigation among visible focusable elements. From the focused
 * element's centre, or the top-centre of the viewport when nothing in the list is focused, it
 * keeps only candidates in the pressed direction and scores each as distance along that axis plus
 * twice the cross-axis distance. Example: focus centred at (100,100) and ArrowRight: a target at
 * (300,100) scores 200, one at (150,200) scores 50+200=250, so the first wins. The listener runs
 * in the capture phase and cancels the default only when it moves focus.
 */
private const val TV_NAV_JS = """
(function(){
  if (window.__tvNavPatch) return; window.__tvNavPatch = 1;
  function focusables(){
    return Array.prototype.slice.call(
      document.querySelectorAll('a[href],button,input,select,textarea,[tabindex],[onclick]')
    ).filter(function(el){
      var r = el.getBoundingClientRect();
      var s = window.getComputedStyle(el);
      return r.width > 0 && r.height > 0 && s.visibility !== 'hidden' && s.display !== 'none';
    });
  }
  document.addEventListener('keydown', function(e){
    var k = e.key;
    if (k !== 'ArrowUp' && k !== 'ArrowDown' && k !== 'ArrowLeft' && k !== 'ArrowRight') return;
    var els = focusables();
    if (!els.length) return;
    var ae = document.activeElement;
    var ai = els.indexOf(ae);
    var cx = 0, cy = 0;
    if (ai >= 0) {
      var r0 = ae.getBoundingClientRect();
      cx = r0.left + r0.width / 2; cy = r0.top + r0.height / 2;
    } else {
      cx = window.innerWidth / 2; cy = 0;
    }
    var dx = k === 'ArrowRight' ? 1 : (k === 'ArrowLeft' ? -1 : 0);
    var dy = k === 'ArrowDown' ? 1 : (k === 'ArrowUp' ? -1 : 0);
    var best = -1, bestScore = Infinity;
    for (var i = 0; i < els.length; i++) {
      if (i === ai) continue;
      var r = els[i].getBoundingClientRect();
      var ex = r.left + r.width / 2, ey = r.top + r.height / 2;
      var ddx = ex - cx, ddy = ey - cy;
      var score;
      if (dx !== 0) {
        if (ddx * dx <= 0) continue;
        score = Math.abs(ddx) + Math.abs(ddy) * 2;
      } else {
        if (ddy * dy <= 0) continue;
        score = Math.abs(ddy) + Math.abs(ddx) * 2;
      }
      if (score < bestScore) { bestScore = score; best = i; }
    }
    if (best >= 0) { e.preventDefault(); els[best].focus(); }
  }, true);
})();
"""

// vh 单位失效时用 px 替换兜底
private const val VH_PATCH_JS = """
(function(){
  if (window.__novhPatched) return; window.__novhPatched = 1;
  var p = document.createElement('div');
  p.style.cssText = 'position:fixed;top:-9999px;height:10vh';
  document.documentElement.appendChild(p);
  var ok = p.getBoundingClientRect().height > 1;
  p.remove();
  var isEee = location.host.indexOf('eeeknow.net') >= 0;
  if (!ok) {
    for (var i = 0; i < document.styleSheets.length; i++) {
      var rules; try { rules = document.styleSheets[i].cssRules; } catch (e) { continue; }
      if (!rules) continue;
      for (var j = 0; j < rules.length; j++) {
        var r = rules[j];
        if (r.media && r.conditionText && r.conditionText.indexOf('orientation: landscape') >= 0) {
          try { r.media.mediaText = 'not all'; } catch (e) {}
        }
      }
    }
  }
  if (isEee) {
    if (!ok) {
      document.documentElement.classList.add('no-vh');
      var h = window.innerHeight;
      if (h > 0 && document.body) {
        document.documentElement.style.height = h + 'px';
        document.body.style.height = '100%';
      }
      var s = document.createElement('style');
      s.textContent = '.no-vh .panel{max-height:60%}.no-vh .orb{width:min(58vw,340px);height:min(58vw,340px)}';
      document.head.appendChild(s);
    }
    return;
  }
  function applyVhFix() {
    var vhpx = window.innerHeight / 100;
    if (!(vhpx > 0)) return;
    var re = /([0-9]+(?:\.[0-9]+)?)(d|s|l)?vh/g;
    var out = [];
    function collect(group, wrap) {
      var rules; try { rules = group.cssRules; } catch (e) { return; }
      if (!rules) return;
      for (var i = 0; i < rules.length; i++) {
        var r = rules[i];
        if (r.cssRules) {
          if (r.media) collect(r, wrap + '@media ' + r.conditionText + ' { ');
          else if (r.conditionText) collect(r, wrap + '@supports ' + r.conditionText + ' { ');
          continue;
        }
        var text = r.cssText || '';
        if (!/[0-9](\.[0-9]+)?(d|s|l)?vh/.test(text)) continue;
        var fixed = text.replace(re, function(m, n) { return (parseFloat(n) * vhpx) + 'px'; });
        if (fixed !== text) out.push(wrap ? wrap + fixed + ' }' : fixed);
      }
    }
    for (var s = 0; s < document.styleSheets.length; s++) {
      var sheet = document.styleSheets[s];
      if (sheet.ownerNode && sheet.ownerNode.id === '__vhfix') continue;
      collect(sheet, '');
    }
    var st = document.getElementById('__vhfix');
    if (!st) {
      st = document.createElement('style');
      st.id = '__vhfix';
      (document.head || document.documentElement).appendChild(st);
    }
    st.textContent = out.join('\n');
  }
  applyVhFix();
  var tmr = null;
  function schedFix() { if (tmr) return; tmr = setTimeout(function() { tmr = null; applyVhFix(); }, 200); }
  new MutationObserver(function(muts) {
    for (var i = 0; i < muts.length; i++) {
      var add = muts[i].addedNodes;
      for (var j = 0; j < add.length; j++) {
        if (add[j].tagName === 'STYLE' || add[j].tagName === 'LINK') { schedFix(); return; }
      }
    }
  }).observe(document.documentElement, { childList: true, subtree: true });
  window.addEventListener('resize', schedFix);
  window.addEventListener('orientationchange', schedFix);
})();
"""

// HEIC/HEIF 图片浏览器解不出,在图片 src 层用 heic2any 转 JPEG 替换
private const val HEIC_PREVIEW_JS = """
(function(){
  if (window.__heicPreviewPatch) return; window.__heicPreviewPatch = 1;
  var LP = null;
  function loadLib(){ if(!LP){ LP = new Promise(function(res, rej){
    var s = document.createElement('script'); s.src = 'https://heic2any.local/heic2any.js';
    s.onload = function(){ res(); }; s.onerror = function(){ rej(new Error('lib')); };
    (document.head || document.documentElement).appendChild(s); }); } return LP; }
  function isHeic(u){ return typeof u === 'string' && /\.(heic|heif)([?#]|$)/i.test(u) && u.indexOf('data:') !== 0 && u.indexOf('blob:') !== 0; }
  var d = Object.getOwnPropertyDescriptor(HTMLImageElement.prototype, 'src');
  if (!d || !d.set || !d.get) return;
  var PH = 'data:image/gif;base64,R0lGODlhAQABAAAAACH5BAEKAAEALAAAAAABAAEAAAICTAEAOw==';
  function convert(img, url){
    if (img.__heicBusy) return; img.__heicBusy = 1;
    d.set.call(img, PH);
    loadLib().then(function(){ return fetch(url).then(function(r){
      if (!r.ok) throw new Error('http'); return r.blob(); }); })
    .then(function(b){ if (/^image\/(jpeg|png|gif|webp|bmp)/i.test(b.type)) return b;
      return window.heic2any({ blob: b, toType: 'image/jpeg', quality: 0.9 }); })
    .then(function(out){ var o = Array.isArray(out) ? out[0] : out; img.__heicBusy = 0;
      d.set.call(img, URL.createObjectURL(o)); })
    .catch(function(){ img.__heicBusy = 0; d.set.call(img, url); });
  }
  Object.defineProperty(HTMLImageElement.prototype, 'src', {
    get: function(){ return d.get.call(this); },
    set: function(v){ if (isHeic(v)) { convert(this, v); return; } d.set.call(this, v); },
    configurable: true, enumerable: d.enumerable });
})();
"""

/** demo 模式下生成设置 window.WK_DEMO_PUBLIC_BASE 的脚本,内容为所配服务器地址的 scheme+host 部分 */
internal fun demoPublicBaseScript(context: Context): String? {
    // The demo check and the returned value both use the trimmed setting, so stray spaces in the
    // stored address do not defeat the match.
    val url = Prefs.serverUrl(context).trim()
    if (!WkDemoServer.isDemoUrl(url)) return null
    val authority = Regex("^https?://[^/?#]+", RegexOption.IGNORE_CASE).find(url)?.value ?: return null
    return "(function(){try{window.WK_DEMO_PUBLIC_BASE='$authority'}catch(e){}})()"
}

/** demo 模式下把主机与所配服务器相同的 url 改写主机部分,保留端口与路径 */
private fun rewriteDemoLoopback(context: Context, loadUrl: String): String {
    // Outside demo mode the URL passes through unchanged, so normal servers are never redirected
    // to loopback.
    val cfg = Prefs.serverUrl(context).trim()
    if (!WkDemoServer.isDemoUrl(cfg)) return loadUrl
    // The scheme match ignores case, but the authority comparison below is an exact string match,
    // so host and port must be spelled the same in both URLs.
    val configAuthority = Regex("^https?://([^/?#]+)", RegexOption.IGNORE_CASE).find(cfg)?.groupValues?.get(1)
    val current = Regex("^(https?://)([^/?#]+)", RegexOption.IGNORE_CASE).find(loadUrl) ?: return loadUrl
    val currentAuthority = current.groupValues[2]
    if (configAuthority == null || currentAuthority != configAuthority) return loadUrl
    val currentPort = if (currentAuthority.contains(':')) currentAuthority.substring(currentAuthority.lastIndexOf(':')) else ""
    val scheme = current.groupValues[1]
    // The tail is cut by the lengths of the original scheme and authority text, so path, query and
    // fragment are copied exactly as given.
    val rest = loadUrl.substring(current.groupValues[1].length + currentAuthority.length) // path+query+hash
    return scheme + "127.0.0.1" + currentPort + rest
}
/**
 * No callbacks are overridden, so the WebView keeps the platform's default chrome behaviour.
 */
private class XzWebChromeClient : WebChromeClient()

/**
 * Unparsable or hostless URLs give an empty string, which backFromWeb treats as an unknown host.
 */
private fun hostOf(url: String): String = runCatching { URI(url).host ?: "" }.getOrDefault("")

/**
 * Handles a back press for a page opened at url. It returns false only when there is no WebView
 * yet or no history. If the current entry is on a different host from the starting page, it jumps
 * straight back to the nearest earlier entry on the starting host, skipping every page of the
 * other site.
 */
internal fun backFromWeb(url: String, webView: androidx.compose.runtime.MutableState<WebView?>): Boolean {
    val v = webView.value ?: return false
    if (!v.canGoBack()) return false
    val list = v.copyBackForwardList()
    val from = hostOf(url)
    val to = hostOf(list.currentItem?.url ?: url)
    // Example: history [a/x, b/y, b/z] at index 2, starting host a. The scan checks index 1 (b),
    // then index 0 (a) and calls goBackOrForward(0 - 2 = -2), reaching a/x in one press.
    if (from.isNotEmpty() && to.isNotEmpty() && from != to) {
        for (i in list.currentIndex - 1 downTo 0) {
            if (hostOf(list.getItemAtIndex(i)?.url ?: "") == from) {
                v.goBackOrForward(i - list.currentIndex)
                return true
            }
        }
    }
    // Same host, unknown hosts, or no earlier entry on the starting host: step back one page as
    // usual.
    v.goBack()
    return true
}

/**
 * Status 2 is the value every failure path in the download code sets; success sets 1. A null task
 * is ignored.
 */
private fun markFailed(task: WebDownloadTask?) {
    task?.status = 2
}

/**
 * Picks a file name for a download in priority order: the percent-encoded filename* parameter of
 * Content-Disposition, then the plain filename parameter, then the URL, and finally
 * "download.bin". Characters that are illegal in file names become "_".
 */
private fun extractDownloadFileName(url: String, contentDisposition: String?): String {
    val cd = contentDisposition.orEmpty()

    // Reads the charset''value form. Example: "attachment; filename*=UTF-8''a%20b.txt" gives "a
    // b.txt". A decode error or empty result falls through to the plain parameter.
    Regex("filename\\*=[^'']*''([^;]+)", RegexOption.IGNORE_CASE).find(cd)?.let { m ->
        val v = runCatching { URLDecoder.decode(m.groupValues[1].trim(), "UTF-8") }.getOrNull()
        if (!v.isNullOrEmpty()) return Regex("[\\\\/:*?\"<>|]").replace(v, "_")
    }

    // Group 2 holds a quoted value, group 1 a bare one. Values starting with "=?" are MIME encoded
    // words and are skipped rather than used raw; a failed URL decode keeps the raw text.
    Regex("filename=(\"([^\"]*)\"|[^;]+)", RegexOption.IGNORE_CASE).find(cd)?.let { m ->
        val quotedValue = m.groupValues[2]
        val raw = if (quotedValue.isNotEmpty()) quotedValue else m.groupValues[1].trim()
        if (raw.isNotEmpty() && !raw.startsWith("=?")) {
            val v = runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrDefault(raw)
            if (v.isNotEmpty()) return Regex("[\\\\/:*?\"<>|]").replace(v, "_")
        }
    }

    fileNameFromUrl(url).takeIf { it.isNotEmpty() }?.let { return it }

    return "download.bin"
}

/**
 * Takes the last path segment if it looks like a file name. Otherwise it tries the path, file,
 * filename and name query parameters in that order, and finally any non-empty segment even without
 * an extension. Example: ".../download?path=/d/report.pdf" has segment "download" with no
 * extension, so the path parameter gives "report.pdf".
 */
private fun fileNameFromUrl(url: String): String {
    val path = url.substringBefore("?")
    val query = if ("?" in url) url.substringAfter("?") else ""
    val raw = path.split('/').last()
    val decoded = runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrDefault(raw)
    if (decoded.isNotEmpty() && hasFileExtension(decoded)) return Regex("[\\\\/:*?\"<>|]").replace(decoded, "_")
    for (key in listOf("path", "file", "filename", "name")) {
        queryParamBasename(query, key).takeIf { it.isNotEmpty() }?.let { return it }
    }
    return if (decoded.isNotEmpty()) Regex("[\\\\/:*?\"<>|]").replace(decoded, "_") else ""
}

/**
 * Keys match exactly and case-sensitively. Every parameter with the key is tried, and the first
 * whose decoded value ends in a base name with an extension wins. Parameters without "=" are
 * skipped.
 */
private fun queryParamBasename(query: String, key: String): String {
    if (query.isEmpty()) return ""
    for (param in query.split('&')) {
        val eq = param.indexOf("=")
        if (eq < 0) continue
        if (param.substring(0, eq) != key) continue
        val value = param.substring(eq + 1).let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }
        val base = value.split('/').last()
        if (base.isNotEmpty() && hasFileExtension(base)) return Regex("[\\\\/:*?\"<>|]").replace(base, "_")
    }
    return ""
}

/**
 * Requires a dot followed by letters or digits at the very end: "a.tar.gz" passes, while "readme."
 * and "file.tmp-1" do not.
 */
private fun hasFileExtension(name: String): Boolean =
    Regex("\\.[A-Za-z0-9]+$").containsMatchIn(name)

/**
 * Downloads on a new thread, so the caller on the main thread returns at once. Every failure shows
 * a toast and marks the task failed. On success the file is recorded in OfflineFiles, and APKs go
 * to onApkDownloaded instead of a completion toast.
 */
private fun performWebDownload(
    context: Context,
    download: WebDownload,
    task: WebDownloadTask?,
    onApkDownloaded: (OfflineFileEntry) -> Unit,
) {
    // Toasts and the APK callback are posted to the main looper because they are raised from the
    // worker thread.
    val mainHandler = Handler(Looper.getMainLooper())
    fun toast(message: String) {
        mainHandler.post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
    }

    toast("开始下载：" + download.fileName)
    Thread {
        try {
            val request = Request.Builder().url(download.url).apply {
                // The WebView's cookies and the page address are copied into the request, so
                // downloads behind a logged-in page session are fetched with that session.
                CookieManager.getInstance().getCookie(download.url)?.takeIf { it.isNotEmpty() }?.let { header("Cookie", it) }
                download.referer?.takeIf { it.isNotEmpty() }?.let { header("Referer", it) }
            }.build()
            App.okHttp.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    toast("下载失败：HTTP " + response.code)
                    markFailed(task)
                    return@use
                }

                val body = response.body ?: run {
                    toast("下载失败：无数据")
                    markFailed(task)
                    return@use
                }
                val contentLength = body.contentLength()
                val isApk = download.fileName.endsWith(".apk", ignoreCase = true)
                // APKs get the package-archive MIME type whatever the server sent, so the saved
                // entry opens as an installable package.
                val mime = if (isApk) "application/vnd.android.package-archive" else download.mimeType

                var bytesWritten = 0L
                var entry: OfflineFileEntry? = null
                // From Android Q the file goes through the MediaStore Downloads collection. Older
                // versions write into the app-specific external Downloads directory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val values = ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, download.fileName)
                        put(MediaStore.Downloads.MIME_TYPE, mime)
                        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                        // IS_PENDING 1 hides the entry from other apps while bytes are still being
                        // written. It is cleared after the copy succeeds.
                        put(MediaStore.Downloads.IS_PENDING, 1)
                    }
                    val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                        ?: run {
                            toast("下载失败：无法写入下载目录")
                            markFailed(task)
                            return@use
                        }
                    val out = context.contentResolver.openOutputStream(uri) ?: run {
                        // Removes the empty row just inserted so no stray pending entry remains.
                        context.contentResolver.delete(uri, null, null)
                        toast("下载失败：无法写入下载目录")
                        markFailed(task)
                        return@use
                    }
                    try {
                        out.use { stream ->
                            body.byteStream().use { input -> bytesWritten = copyWithProgress(task, contentLength, input, stream) }
                        }
                    } catch (e: Exception) {
                        // A failed copy deletes the partial entry, then rethrows so the outer
                        // catch shows the generic failure toast and marks the task.
                        context.contentResolver.delete(uri, null, null)
                        throw e
                    }
                    values.clear()
                    values.put(MediaStore.Downloads.IS_PENDING, 0)
                    context.contentResolver.update(uri, values, null, null)
                    entry = OfflineFileEntry(uri.toString(), download.fileName, mime, System.currentTimeMillis(), bytesWritten)
                } else {
                    val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: run {
                        toast("下载失败：无法写入下载目录")
                        markFailed(task)
                        return@use
                    }
                    // Only the last name component of fileName is used, e.g. "a/b.txt" becomes
                    // "b.txt".
                    val target = File(dir, File(download.fileName).name)
                    // Rejects names that still resolve outside the directory: a fileName of ".."
                    // makes the target's canonical parent the directory above dir, so the write is
                    // refused.
                    if (target.canonicalFile.parentFile != dir.canonicalFile) {
                        toast("下载失败：无法写入下载目录")
                        markFailed(task)
                        return@use
                    }
                    FileOutputStream(target).use { stream ->
                        body.byteStream().use { input -> bytesWritten = copyWithProgress(task, contentLength, input, stream) }
                    }
                    entry = OfflineFileEntry(target.absolutePath, download.fileName, mime, System.currentTimeMillis(), bytesWritten)
                }

                val saved = entry
                // A zero-byte body counts as failure even with HTTP success. Progress reaches 100
                // only here, because copyWithProgress stops at 99.
                if (bytesWritten > 0 && saved != null) {
                    task?.progress = 100
                    task?.status = 1
                    OfflineFiles.record(context, saved)
                    if (isApk) {
                        mainHandler.post { onApkDownloaded(saved) }
                    } else {
                        toast("下载完成，目录：下载")
                    }
                } else {
                    toast("下载失败：文件为空")
                    markFailed(task)
                }
            }
        } catch (_: Exception) {
            toast("下载失败")
            markFailed(task)
        }
    }.start()
}

/**
 * Streams input to output in 64 KiB chunks and returns the byte count. Progress is set only when
 * the total size is known (greater than 0) and is capped at 99. Example: 5 MiB of 10 MiB gives 50.
 * The Long multiplication keeps large sizes from overflowing before the division.
 */
private fun copyWithProgress(task: WebDownloadTask?, total: Long, input: InputStream, output: OutputStream): Long {
    val buffer = ByteArray(64 * 1024)
    var written = 0L
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        output.write(buffer, 0, read)
        written += read
        if (task != null && total > 0) {
            task.progress = ((written * 100) / total).toInt().coerceIn(0, 99)
        }
    }
    return written
}

/**
 * Composable WebView that loads url once on creation and again only when the url argument changes.
 * It shows a confirm dialog for downloads the page starts and an install prompt for downloaded
 * APKs.
 */
@Composable
fun XzWebView(
    url: String,
    modifier: Modifier = Modifier,
    onWebView: ((WebView) -> Unit)? = null,
    softwareLayer: Boolean = false,
    injectJs: String? = null,
    tvKeys: Boolean = false,
) {
    // Holds the last URL handed to loadUrl, so recompositions with the same url do not reload the
    // page.
    val loadedUrl = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val pendingDownload = remember { mutableStateOf<WebDownload?>(null) }
    val pendingApkInstall = remember { mutableStateOf<OfflineFileEntry?>(null) }
    // Captured once at first composition; later values of injectJs do not change this state.
    val injectJsState = remember { mutableStateOf(injectJs) }

    AndroidView(
        factory = { context ->
            createWebView(
                softwareLayer = softwareLayer,
                tvKeys = tvKeys,
                url = url,
                onWebView = onWebView,
                pendingDownload = pendingDownload,
                injectJsState = injectJsState,
                loadedUrl = loadedUrl,
                context = context,
            )
        },
        modifier = modifier.fillMaxSize(),
        update = { webView ->
            if (loadedUrl.value != url) {
                // The rewrite happens at load time only; loadedUrl stores the unrewritten url so
                // the comparison above matches the caller's value.
                webView.loadUrl(rewriteDemoLoopback(webView.context, url))
                loadedUrl.value = url
            }
        },
    )

    // The download dialog appears whenever the WebView's download listener sets this state. Any
    // button or dismissal clears it, and only the confirm button creates a task and starts the
    // transfer.
    pendingDownload.value?.let { request ->
        AlertDialog(
            onDismissRequest = { pendingDownload.value = null },
            title = {},
            text = { Text("是否下载文件：" + request.fileName) },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDownload.value = null
                        val task = WebDownloadTasks.begin(request.url, request.fileName)
                        performWebDownload(context, request, task) { entry -> pendingApkInstall.value = entry }
                    },
                ) { Text("下载") }
            },
            dismissButton = { TextButton(onClick = { pendingDownload.value = null }) { Text("取消") } },
        )
    }

    // Set by the APK callback posted to the main thread after a successful APK download. Choosing
    // install hands the entry to OfflineFiles.open.
    pendingApkInstall.value?.let { file ->
        AlertDialog(
            onDismissRequest = { pendingApkInstall.value = null },
            title = {},
            text = { Text("已下载" + file.name + "，是否立即安装？") },
            confirmButton = {
                TextButton(onClick = { pendingApkInstall.value = null; OfflineFiles.open(context, file) }) { Text("安装") }
            },
            dismissButton = { TextButton(onClick = { pendingApkInstall.value = null }) { Text("取消") } },
        )
    }
}

/**
 * Builds and configures the WebView, starts the first load and reports the view through onWebView.
 * It runs once per AndroidView, so settings changed here take effect only for a new view.
 */
private fun createWebView(
    softwareLayer: Boolean,
    tvKeys: Boolean,
    url: String,
    onWebView: ((WebView) -> Unit)?,
    pendingDownload: MutableState<WebDownload?>,
    injectJsState: MutableState<String?>,
    loadedUrl: MutableState<String?>,
    context: Context,
): WebView = WebView(context).apply {
    // A software layer is used only when the caller asks for it with softwareLayer.
    if (softwareLayer) setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    // TV 模式下让 WebView 可获得焦点,方向键才能进到页面
    if (tvKeys) {
        isFocusable = true
        isFocusableInTouchMode = true
    }
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    // 允许访问本地文件与 content://
    settings.allowFileAccess = true
    settings.allowContentAccess = true

    // Together these make the page lay out at its declared viewport width and start zoomed out to
    // fit the screen.
    settings.loadWithOverviewMode = true
    settings.useWideViewPort = true
    // Instead of downloading at once, the listener stores a pending request for the confirm
    // dialog. An empty MIME type becomes application/octet-stream, and the referer is the page
    // currently shown in this WebView.
    setDownloadListener { dlUrl, _, contentDisposition, mimetype, _ ->
        val fileName = extractDownloadFileName(dlUrl, contentDisposition)
        pendingDownload.value = WebDownload(dlUrl, fileName, if (mimetype.isNullOrEmpty()) "application/octet-stream" else mimetype, referer = this@apply.url)
    }
    webChromeClient = XzWebChromeClient()
    // The same injectJsState object is passed on, so the client reads the value captured in
    // XzWebView.
    webViewClient = XzWebViewClient(onWebView, tvKeys, injectJsState)
    loadUrl(rewriteDemoLoopback(context, url))
    // Recording the url here keeps the AndroidView update step from loading the same page a second
    // time right after creation.
    loadedUrl.value = url
    // Called after loadUrl, so the caller receives a view that already has a load in progress.
    onWebView?.invoke(this)
}

/**
 * Full-screen web page with an optional top bar, a download-task dialog and back handling that
 * walks web history before leaving the screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WebViewPage(
    title: String,
    url: String,
    handleBack: Boolean = true,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    showTopBar: Boolean = true,
    onWebView: ((WebView) -> Unit)? = null,
    softwareLayer: Boolean = false,
    injectJs: String? = null,
    tvKeys: Boolean = false,
) {
    // Filled by the onWebView callback and shared with the top bar and backFromWeb. It stays null
    // until the WebView has been created.
    val webView = remember { mutableStateOf<WebView?>(null) }
    // Updated only when onWebView fires, so the back handler is enabled according to the history
    // state seen in that callback.
    val canGoBack = remember { mutableStateOf(false) }
    val showTaskDialog = remember { mutableStateOf(false) }
    // When handleBack is false, system back is left to enclosing handlers and never touches web
    // history.
    if (handleBack) {
        BackHandler(canGoBack.value) { backFromWeb(url, webView) }
    }
    Scaffold(
        modifier = modifier,
        topBar = {
            WebViewTopBar(
                showTopBar = showTopBar,
                title = title,
                handleBack = handleBack,
                url = url,
                onBack = onBack,
                webView = webView,
                showTaskDialog = showTaskDialog,
            )
        },
    ) { padding ->
        XzWebView(
            url = url,
            modifier = Modifier.padding(padding),
            onWebView = {
                webView.value = it
                canGoBack.value = it.canGoBack()
                onWebView?.invoke(it)
            },
            softwareLayer = softwareLayer,
            injectJs = injectJs,
            tvKeys = tvKeys,
        )
    }
    // showTaskDialog is handed to the top bar, which can open this dialog of download tasks; only
    // Close or dismissal hides it.
    if (showTaskDialog.value) {
        AlertDialog(
            onDismissRequest = { showTaskDialog.value = false },
            title = {},
            text = { WebDownloadTasksSheet() },
            confirmButton = { TextButton(onClick = { showTaskDialog.value = false }) { Text("关闭") } },
        )
    }
}
