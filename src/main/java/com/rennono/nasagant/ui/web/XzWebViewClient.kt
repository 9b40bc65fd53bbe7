/*
 * Customizes how a WebView loads pages: it serves a bundled JavaScript library for one fixed URL,
 * cancels main-frame navigations to schemes outside a fixed list, and injects page scripts when a
 * page starts and when it finishes. The host passes in an optional load callback, a flag for
 * arrow-key navigation and a Compose state that holds a one-shot script, which the client reads
 * and clears itself. The HEIC patch loads its converter through the intercepted address, so
 * shouldInterceptRequest and the injected code must use the same URL string. Every built-in script
 * sets its own window flag first, so running it again in the same document does nothing.
 */
package com.rennono.nasagant.ui.web

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * Keeps no state beyond its constructor values. onLoaded, when not null, is called at the end of
 * both onPageStarted and onPageFinished, so the host is notified once from each callback.
 * pendingInjectJs is read and then set to null in onPageFinished.
 */
internal class XzWebViewClient(
    private val onLoaded: ((WebView) -> Unit)?,
    private val tvKeys: Boolean,
    private val pendingInjectJs: MutableState<String?>,
) : WebViewClient() {

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url.toString()
        // Serves the bundled heic2any library to the injected HEIC preview patch
        if (url == "https://heic2any.local/heic2any.js") {
            // If the asset is missing or cannot be opened, the exception is dropped and the
            // request falls through to the default handling instead of failing here.
            try {
                // The asset file name heic2any.min.js differs from the path in the requested URL.
                val inputStream = view.context.assets.open("heic2any.min.js")
                // The stream becomes the response body, declared as JavaScript in UTF-8. This
                // three-argument constructor gives a 200 OK response with no extra headers.
                return WebResourceResponse("application/javascript", "utf-8", inputStream)
            } catch (_: Exception) {
            }
        }
        // The default implementation returns null, which lets the WebView load the request itself.
        return super.shouldInterceptRequest(view, request)
    }

    /**
     * Returns false to let the WebView load the navigation, or true to cancel it.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        // Subframe navigations, such as those inside iframes, are never cancelled, even for
        // unlisted schemes. Only top-level navigations are filtered.
        if (!request.isForMainFrame) return false
        // Lowercasing lets "HTTPS" or "Data" match the list below. A URI without a scheme is left
        // to the WebView.
        val scheme = request.url.scheme?.lowercase() ?: return false
        return when (scheme) {
            "blob", "data", "file", "http", "about", "https", "javascript", "content" -> false
            else -> {
                // The toast tells the user that a jump from the web page to an app was blocked.
                Toast.makeText(view.context, "已拦截网页唤起APP的跳转", Toast.LENGTH_SHORT).show()
                // Returning true cancels the navigation, so the current page stays loaded.
                true
            }
        }
    }

    /**
     * The HEIC patch is injected here, before the page finishes, so src assignments made while the
     * page loads are already wrapped. Then the view is reported to onLoaded.
     */
    override fun onPageStarted(view: WebView, startedUrl: String, favicon: Bitmap?) {
        // This wraps the HTMLImageElement src setter. A string ending in .heic or .heif (followed
        // by ?, # or the end) that does not start with data: or blob: gets a placeholder first. It
        // is then fetched and converted to JPEG at quality 0.9, unless the server already sent
        // jpeg, png, gif, webp or bmp. For example, "a.heic?x=1" is converted, while "a.heic.jpg"
        // is set as is. A conversion that ends after a newer src was set is dropped.
        // ${'$'} produces a literal $ inside the raw string.
        val patchJs = """
            (function(){
              if (window.__heicPreviewPatch) return; window.__heicPreviewPatch = 1;
              var LP = null;
              function loadLib(){ if(!LP){ LP = new Promise(function(res, rej){
                var s = document.createElement('script'); s.src = 'https://heic2any.local/heic2any.js';
                s.onload = function(){ res(); }; s.onerror = function(){ rej(new Error('lib')); };
                (document.head || document.documentElement).appendChild(s); }); } return LP; }
              function isHeic(u){ return typeof u === 'string' && /\.(heic|heif)([?#]|${'$'})/i.test(u) && u.indexOf('data:') !== 0 && u.indexOf('blob:') !== 0; }
              var d = Object.getOwnPropertyDescriptor(HTMLImageElement.prototype, 'src');
              if (!d || !d.set || !d.get) return;
              var PH = 'data:image/gif;base64,R0lGODlhAQABAAAAACH5BAEKAAEALAAAAAABAAEAAAICTAEAOw==';
              function convert(img, url){
                if (img.__heicUrl === url) return; img.__heicUrl = url;
                d.set.call(img, PH);
                loadLib().then(function(){ return fetch(url).then(function(r){
                  if (!r.ok) throw new Error('http'); return r.blob(); }); })
                .then(function(b){ if (/^image\/(jpeg|png|gif|webp|bmp)/i.test(b.type)) return b;
                  return window.heic2any({ blob: b, toType: 'image/jpeg', quality: 0.9 }); })
                .then(function(out){ if (img.__heicUrl !== url) return; var o = Array.isArray(out) ? out[0] : out; img.__heicUrl = 0;
                  d.set.call(img, URL.createObjectURL(o)); })
                .catch(function(){ if (img.__heicUrl !== url) return; img.__heicUrl = 0; d.set.call(img, url); });
              }
              Object.defineProperty(HTMLImageElement.prototype, 'src', {
                get: function(){ return d.get.call(this); },
                set: function(v){ if (isHeic(v)) { convert(this, v); return; } this.__heicUrl = 0; d.set.call(this, v); },
                configurable: true, enumerable: d.enumerable });
            })();
        """.trimIndent()
        // The null callback discards the script's result, which is only needed for its side
        // effects.
        view.evaluateJavascript(patchJs, null)
        // This runs before the page has finished loading, so the callback must cope with a partly
        // built document. It is called again from onPageFinished.
        onLoaded?.invoke(view)
    }

    /**
     * Runs the built-in patches in a fixed order: arrow-key navigation when enabled, the HEIC
     * patch again, the vh rewrite, the inset expansion, the user-agent rewrite and the copy toast.
     * After them come the base script, then the one-shot pending script, and last onLoaded. The vh
     * rewrite turns each value into pixels of innerHeight / 100, so 50vh at an innerHeight of 800
     * becomes 400px. It reruns 200 ms after new STYLE or LINK nodes appear, after a resize and
     * after an orientation change.
     */
    override fun onPageFinished(view: WebView, finishedUrl: String) {
        // The arrow-key script is added only when the host enabled TV keys. All later patches run
        // regardless of this flag.
        if (tvKeys) {
            // Gives the WebView view focus so key presses from a remote reach the page, where the
            // injected keydown listener handles them.
            view.requestFocus()
            // Arrow keys move focus among visible links, buttons, form fields and elements with
            // tabindex or onclick. The search starts from the centre of the focused element, or
            // from the top centre of the viewport if focus is on none of them. Elements not
            // strictly ahead in the pressed direction are skipped, and the rest are scored as
            // distance along that direction plus twice the sideways distance. Pressing right from
            // (100,100), an element at (200,100) scores 100 and beats one at (150,140), which
            // scores 50 + 2*40 = 130. With no candidate, the event is left untouched.
            val tvJs = """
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
            """.trimIndent()
            // The listener is registered with capture set to true, so it sees arrow keys before
            // handlers on the target element does. When it moves focus, it also cancels the key's
            // default action with preventDefault.
            view.evaluateJavascript(tvJs, null)
        }

        // Repeats the script evaluated in onPageStarted. Its window flag makes this a no-op when
        // the start-time run already patched this document. Otherwise the wrapper is installed
        // now, so later src assignments on this page are still converted.
        view.evaluateJavascript(
            """
            (function(){
              if (window.__heicPreviewPatch) return; window.__heicPreviewPatch = 1;
              var LP = null;
              function loadLib(){ if(!LP){ LP = new Promise(function(res, rej){
                var s = document.createElement('script'); s.src = 'https://heic2any.local/heic2any.js';
                s.onload = function(){ res(); }; s.onerror = function(){ rej(new Error('lib')); };
                (document.head || document.documentElement).appendChild(s); }); } return LP; }
              function isHeic(u){ return typeof u === 'string' && /\.(heic|heif)([?#]|${'$'})/i.test(u) && u.indexOf('data:') !== 0 && u.indexOf('blob:') !== 0; }
              var d = Object.getOwnPropertyDescriptor(HTMLImageElement.prototype, 'src');
              if (!d || !d.set || !d.get) return;
              var PH = 'data:image/gif;base64,R0lGODlhAQABAAAAACH5BAEKAAEALAAAAAABAAEAAAICTAEAOw==';
              function convert(img, url){
                if (img.__heicUrl === url) return; img.__heicUrl = url;
                d.set.call(img, PH);
                loadLib().then(function(){ return fetch(url).then(function(r){
                  if (!r.ok) throw new Error('http'); return r.blob(); }); })
                .then(function(b){ if (/^image\/(jpeg|png|gif|webp|bmp)/i.test(b.type)) return b;
                  return window.heic2any({ blob: b, toType: 'image/jpeg', quality: 0.9 }); })
                .then(function(out){ if (img.__heicUrl !== url) return; var o = Array.isArray(out) ? out[0] : out; img.__heicUrl = 0;
                  d.set.call(img, URL.createObjectURL(o)); })
                .catch(function(){ if (img.__heicUrl !== url) return; img.__heicUrl = 0; d.set.call(img, url); });
              }
              Object.defineProperty(HTMLImageElement.prototype, 'src', {
                get: function(){ return d.get.call(this); },
                set: function(v){ if (isHeic(v)) { convert(this, v); return; } this.__heicUrl = 0; d.set.call(this, v); },
                configurable: true, enumerable: d.enumerable });
            })();
            """.trimIndent(),
            null,
        )

        // Replaces vh units with pixel values where the WebView does not support them
        view.evaluateJavascript(
            """
            (function(){
              if (window.__novhPatched) return; window.__novhPatched = 1;
              var p = document.createElement('div');
              p.style.cssText = 'position:fixed;top:-9999px;height:10vh';
              document.documentElement.appendChild(p);
              var ok = p.getBoundingClientRect().height > 1;
              p.remove();
              var isDemo = location.host.indexOf('demo-site.example') >= 0;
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
              if (isDemo) {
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
            """.trimIndent(),
            null,
        )

        // Expands the CSS inset shorthand where the WebView does not support it
        view.evaluateJavascript(
            """
            (function(){
              if (window.__insetPatched) return; window.__insetPatched = 1;
              try {
                if (window.CSS && CSS.supports && CSS.supports('inset', '0')) return;
              } catch (e) { return; }
              var re = /(^|[^-\w])inset\s*:\s*([^;{}]+)/g;
              // 按括号深度切分简写值（calc内空格不切），1-4值按margin规则映射四边
              function expand(val) {
                var parts = [];
                var depth = 0, cur = '';
                for (var i = 0; i < val.length; i++) {
                  var ch = val.charAt(i);
                  if (ch === '(') depth++;
                  if (ch === ')') depth--;
                  if (depth === 0 && (ch === ' ' || ch === '\t')) {
                    if (cur) { parts.push(cur); cur = ''; }
                    continue;
                  }
                  cur += ch;
                }
                if (cur) parts.push(cur);
                if (parts.length === 0) return null;
                var t, r, b, l;
                if (parts.length === 1) { t = r = b = l = parts[0]; }
                else if (parts.length === 2) { t = b = parts[0]; r = l = parts[1]; }
                else if (parts.length === 3) { t = parts[0]; r = l = parts[1]; b = parts[2]; }
                else { t = parts[0]; r = parts[1]; b = parts[2]; l = parts[3]; }
                return 'top:' + t + ';right:' + r + ';bottom:' + b + ';left:' + l + ';';
              }
              function applyInsetFix() {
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
                    if (text.indexOf('inset') < 0) continue;
                    re.lastIndex = 0;
                    var m, buf = '';
                    while ((m = re.exec(text)) !== null) {
                      var ex = expand(m[2].trim());
                      if (ex) buf += ex;
                    }
                    if (buf) {
                      var sel = text.split('{')[0].trim();
                      if (sel) out.push(wrap ? wrap + sel + ' { ' + buf + ' }' : sel + ' { ' + buf + ' }');
                    }
                  }
                }
                for (var s = 0; s < document.styleSheets.length; s++) {
                  var sheet = document.styleSheets[s];
                  if (sheet.ownerNode && sheet.ownerNode.id === '__insetfix') continue;
                  collect(sheet, '');
                }
                var st = document.getElementById('__insetfix');
                if (!st) {
                  st = document.createElement('style');
                  st.id = '__insetfix';
                  (document.head || document.documentElement).appendChild(st);
                }
                st.textContent = out.join('\n');
              }
              // 内联样式里的 inset 同样展开（ctxmenu等JS定位元素）
              function fixInline() {
                var all = document.querySelectorAll('[style]');
                for (var i = 0; i < all.length; i++) {
                  var el = all[i];
                  var s = el.getAttribute('style') || '';
                  if (s.indexOf('inset') < 0) continue;
                  re.lastIndex = 0;
                  var m;
                  while ((m = re.exec(s)) !== null) {
                    var ex = expand(m[2].trim());
                    if (!ex) continue;
                    var props = ex.split(';');
                    for (var k = 0; k < props.length; k++) {
                      var idx = props[k].indexOf(':');
                      if (idx > 0) {
                        try { el.style.setProperty(props[k].substring(0, idx), props[k].substring(idx + 1).trim()); } catch (e) {}
                      }
                    }
                  }
                }
              }
              applyInsetFix();
              fixInline();
              var tmr = null;
              function schedFix() { if (tmr) return; tmr = setTimeout(function() { tmr = null; applyInsetFix(); fixInline(); }, 200); }
              new MutationObserver(function(muts) {
                for (var i = 0; i < muts.length; i++) {
                  var add = muts[i].addedNodes;
                  for (var j = 0; j < add.length; j++) {
                    var n = add[j];
                    if (n.tagName === 'STYLE' || n.tagName === 'LINK') { schedFix(); return; }
                    if (n.nodeType === 1 && n.getAttribute && (n.getAttribute('style') || '').indexOf('inset') >= 0) { schedFix(); return; }
                  }
                }
              }).observe(document.documentElement, { childList: true, subtree: true });
            })();
            """.trimIndent(),
            null,
        )

        // Removes the WebView marker "wv" from the page-visible user agent
        view.evaluateJavascript(
            """
            (function(){
              if (window.__dlPatch) return; window.__dlPatch = 1;
              try {
                var ua = navigator.userAgent || '';
                if (!/\bwv\b/.test(ua)) return;
                var fixed = ua.replace(/;\s*wv\b/g, '').replace(/\bwv\b/g, '').replace(/\s{2,}/g, ' ').trim();
                Object.defineProperty(navigator, 'userAgent', { get: function () { return fixed; }, configurable: true });
              } catch (e) {}
            })();
            """.trimIndent(),
            null,
        )

        // Shows an in-page toast after a successful copy command
        view.evaluateJavascript(
            """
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
            """.trimIndent(),
            null,
        )

        val context = view.context
        // demoPublicBaseScript may return null, and then no base script runs. When a script is
        // returned, it runs after every built-in patch has been queued, so those patches are
        // already in place.
        val baseScript = demoPublicBaseScript(context)
        if (baseScript != null) {
            view.evaluateJavascript(baseScript, null)
        }

        // pendingInjectJs carries a one-shot script from the Compose side, and it is taken at most
        // once per finished page.
        val injectJs = pendingInjectJs.value
        if (injectJs != null) {
            // The state is cleared before evaluating, so a later onPageFinished does not run the
            // script again, whether it comes from another page or a second finish of the same
            // page. Writing the state also lets Compose readers see that the script was consumed.
            pendingInjectJs.value = null
            // Runs after the built-in patches and the base script have been queued.
            view.evaluateJavascript(injectJs, null)
        }

        // Called last, after every script above has been queued with evaluateJavascript, which
        // runs asynchronously. This gives the host its second notification for the page, after the
        // one from onPageStarted.
        onLoaded?.invoke(view)
    }
}
