// Runs in every page, maybe more than once: adds, once, the style that gives the page the two
// bundled fonts, which MainActivity serves under /__lumen/.
(function () {
  if (document.getElementById('lumen-fonts')) return;
  var s = document.createElement('style');
  s.id = 'lumen-fonts';
  s.textContent =
    "@font-face{font-family:'lumen-sg';src:url(/__lumen/sg.woff2) format('woff2')}" +
    "@font-face{font-family:'lumen-jb';src:url(/__lumen/jb.woff2) format('woff2')}" +
    "html,body,input,button,textarea,select{font-family:'lumen-sg',sans-serif}" +
    "code,pre,kbd,samp,tt{font-family:'lumen-jb',monospace}";
  // Before the head exists the style goes on the root element, which works the same.
  (document.head || document.documentElement).appendChild(s);
})();
