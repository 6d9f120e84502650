// The changelog reader's scrolling in its plainest working form: line-wise wheel scrolling, jumps
// to a section, and the section in view reported through the document title.
(function () {
  var ids = window.gafChangelogSectionIds || [];
  function report() {
    var current = null;
    for (var i = 0; i < ids.length; i++) {
      var element = document.getElementById(ids[i]);
      if (element && element.getBoundingClientRect().top <= 40) current = ids[i];
    }
    if (current) document.title = 'gap-changelog-section:' + current;
  }
  window.gafChangelogReader = {
    scrollByLines: function (lines) { window.scrollBy(0, lines * 40); report(); },
    scrollTo: function (id) { var target = document.getElementById(id); if (target) target.scrollIntoView(); report(); }
  };
  window.addEventListener('scroll', report);
  return true;
})();
