// Spatial navigation for a TV remote: the arrow keys move the focus to the nearest focusable
// element in that direction; Enter activates the focused element.
(function () {
  'use strict';
  var SELECTOR = 'a[href], button:not([disabled]), input, select, textarea, [tabindex]:not([tabindex="-1"])';
  var DIRS = { ArrowUp: [0, -1], ArrowDown: [0, 1], ArrowLeft: [-1, 0], ArrowRight: [1, 0] };

  function visible(el) {
    var r = el.getBoundingClientRect();
    return r.width > 0 && r.height > 0 && getComputedStyle(el).visibility !== 'hidden';
  }

  function centre(r) { return { x: r.left + r.width / 2, y: r.top + r.height / 2 }; }

  function next(from, dx, dy) {
    var a = centre(from.getBoundingClientRect()), best = null, bestScore = Infinity;
    document.querySelectorAll(SELECTOR).forEach(function (el) {
      if (el === from || !visible(el)) return;
      var b = centre(el.getBoundingClientRect());
      var along = (b.x - a.x) * dx + (b.y - a.y) * dy;
      if (along <= 1) return;
      var across = Math.abs((b.x - a.x) * dy) + Math.abs((b.y - a.y) * dx);
      var score = along + across * 2;
      if (score < bestScore) { bestScore = score; best = el; }
    });
    return best;
  }

  document.addEventListener('keydown', function (e) {
    var el = document.activeElement;
    var typing = el && (el.tagName === 'INPUT' && el.type !== 'checkbox' || el.tagName === 'TEXTAREA');
    if (e.key === 'Enter' && el && el !== document.body && !typing && el.tagName !== 'SELECT') {
      e.preventDefault();
      el.click();
      return;
    }
    var d = DIRS[e.key];
    if (!d || (typing && d[0] !== 0)) return;
    if (!el || el === document.body) {
      var first = document.querySelector(SELECTOR);
      if (first) { first.focus(); e.preventDefault(); }
      return;
    }
    var target = next(el, d[0], d[1]);
    if (target) {
      e.preventDefault();
      target.focus();
      target.scrollIntoView({ block: 'nearest', inline: 'nearest' });
    }
  });
})();
