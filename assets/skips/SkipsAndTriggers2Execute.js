// Hides each question (form field named by a skip rule, with its label) whose condition holds.
var SkipsAndTriggers = {
  execute: function () {
    var f = document.forms[0];
    if (!f) return;
    SkipsAndTriggersManifest.skips.forEach(function (rule) {
      var field = f.elements[rule.question], source = f.elements[rule.when.question];
      if (!field || !source) return;
      var row = field.closest("label") || field;
      row.style.display = source.value == rule.when.value ? "none" : "";
    });
  }
};
document.addEventListener("change", SkipsAndTriggers.execute);
