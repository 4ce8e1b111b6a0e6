// Search in the section for the WebView reader (after script.js): marks the keywords, steps
// through the marks and tells window.Android (EpubPageView) where they are. Letters are compared
// as EpubSearchEngine compares them (Arabic kaf and yeh, hamza forms, case), so a result index
// from the Java search is the same mark here.
var searchResults = [];
var searchIndex = -1;

var SEARCH_LETTERS = {'ک': 'ك', 'ی': 'ي', 'أ': 'ا', 'إ': 'ا', 'آ': 'ا', 'ئ': 'ي', 'ؤ': 'و'};

function normalizeText(text) {
    return text.replace(/[A-Zکیأإآئؤ]/g, function (c) {
        return SEARCH_LETTERS[c] || c.toLowerCase();
    });
}

function markKeyword(keyword) {
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
    var nodes = [], n;
    while ((n = walker.nextNode()))
        if (n.parentNode.nodeName != 'STYLE' && n.parentNode.nodeName != 'SCRIPT')
            nodes.push(n);
    nodes.forEach(function (node) {
        var i;
        while ((i = normalizeText(node.data).indexOf(keyword)) >= 0) {
            var hit = node.splitText(i);
            node = hit.splitText(keyword.length);
            var span = document.createElement('span');
            span.className = 'search_result';
            hit.parentNode.replaceChild(span, hit);
            span.appendChild(hit);
        }
    });
}

function clearMarks() {
    unwrap(document.querySelectorAll('span.search_result'));
    searchResults = [];
    searchIndex = -1;
}

function highlightKeywords(keywords) {
    clearMarks();
    keywords.forEach(function (k) {
        if (k)
            markKeyword(normalizeText(k));
    });
    searchResults = document.querySelectorAll('span.search_result');
    Android.onSearchHighlightEnds();
}

function clearSearch() {
    clearMarks();
    Android.onSearchHighlightCleared();
}

function find(keyword) {
    highlightKeywords([keyword]);
    Android.onSearchCompleted(searchResults.length, keyword);
}

function goToResult(index) {
    if (index < 0 || index >= searchResults.length)
        return;
    if (searchIndex >= 0)
        searchResults[searchIndex].classList.remove('search_current');
    searchIndex = index;
    searchResults[index].classList.add('search_current');
    Android.onGoToResult(pageOf(searchResults[index]), index, searchResults.length);
}

function nextResult() {
    goToResult(searchIndex + 1);
}

function preResult() {
    goToResult(searchIndex - 1);
}
