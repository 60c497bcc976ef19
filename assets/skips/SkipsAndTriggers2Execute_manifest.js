// Skip and trigger rules of the survey page, as { question: name, when: { question: name, value: v } }.
// The app ships none; a survey page may add its own before calling SkipsAndTriggers.execute().
var SkipsAndTriggersManifest = { skips: [] };
