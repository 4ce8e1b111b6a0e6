// Page script of the WebView reader, put in the head of each section by EpubInfo.GetPageHtml.
// window.Android is the section's EpubPageView (or EpubPageFragment): the script tells it how many
// pages the section has and what the user selects; EpubPageView calls the functions below through
// loadUrl("javascript: ..."). Pages run right to left, page 0 at the right; x and y are in dp.
var pageWidth = 0;

function pageCount() {
    return Math.max(1, Math.round(document.documentElement.scrollWidth / pageWidth));
}

// The page a node is on, counted from the first (right) page.
function pageOf(node) {
    var r = node.getClientRects()[0] || node.getBoundingClientRect();
    var body = document.body.getBoundingClientRect();
    return Math.max(0, Math.floor((body.right - r.right) / pageWidth));
}

function loadCompleted() {
    pageWidth = window.innerWidth;
    var scrollMultiplier = document.documentElement.dir == 'rtl' ? -1 : 1;
    try {
        Android.onLoadCompleted(pageCount(), 0, scrollMultiplier, pageWidth);
    } catch (e) {
        Android.onLoadCompleted(pageCount(), 0);
    }
}

window.addEventListener('load', loadCompleted);

window.addEventListener('scroll', function () {
    var r = document.body.getBoundingClientRect();
    Android.onWebviewScroll(Math.round((r.right - window.innerWidth) / pageWidth) + 1);
});

document.addEventListener('click', function (e) {
    var uuid = e.target.getAttribute && e.target.getAttribute('data-uuid');
    if (uuid) {
        var r = e.target.getBoundingClientRect();
        Android.onHighlightClicked(uuid, Math.round(r.bottom), Math.round(r.left));
    }
});

// region settings
function changeConfig(config) {
    var holder = document.getElementById('_custom_style_');
    if (!holder) {
        holder = document.createElement('div');
        holder.id = '_custom_style_';
        document.body.insertBefore(holder, document.body.firstChild);
    }
    // the rule EpubConfig.getStyle writes
    holder.innerHTML = '<style>body * { font-size: ' + config.fontSize + 'em !important; font-family: '
        + config.fontName + ' !important; line-height: ' + config.lineSpace + ' !important; }</style>';
    document.body.className = config.nightMode ? 'night' : '';
    loadCompleted();
}

function forceRedraw() {
    document.body.style.display = 'none';
    document.body.offsetHeight;
    document.body.style.display = '';
}
// endregion

// region selection
function caretAt(x, y) {
    if (document.caretRangeFromPoint)
        return document.caretRangeFromPoint(x, y);
    var p = document.caretPositionFromPoint(x, y);
    if (!p)
        return null;
    var r = document.createRange();
    r.setStart(p.offsetNode, p.offset);
    return r;
}

function reportSelection() {
    var sel = window.getSelection();
    if (sel.rangeCount == 0 || sel.isCollapsed) {
        Android.onClearSelection();
        return;
    }
    var rects = sel.getRangeAt(0).getClientRects();
    var s = rects[0], e = rects[rects.length - 1];
    // the selection starts at the right edge of its first line and ends at the left of its last
    Android.SelectionChanged(s.right, s.top, s.bottom, e.left, e.top, e.bottom);
}

function selectWordAt(x, y) {
    var r = caretAt(x, y);
    if (!r)
        return;
    var sel = window.getSelection();
    sel.removeAllRanges();
    sel.addRange(r);
    sel.modify('move', 'backward', 'word');
    sel.modify('extend', 'forward', 'word');
    reportSelection();
}

// A handle hangs below its line: the point a little above it is on the line.
function moveSelectionEdge(x, y, start, done) {
    var sel = window.getSelection();
    var c = caretAt(x, y - 4);
    if (sel.rangeCount == 0 || !c)
        return;
    var r = sel.getRangeAt(0).cloneRange();
    if (start)
        r.setStart(c.startContainer, c.startOffset);
    else
        r.setEnd(c.startContainer, c.startOffset);
    if (r.collapsed)
        return;
    sel.removeAllRanges();
    sel.addRange(r);
    if (done)
        reportSelection();
}

function changeStartSelection(x, y, done) {
    moveSelectionEdge(x, y, true, done);
}

function changeEndSelection(x, y, done) {
    moveSelectionEdge(x, y, false, done);
}

function clearSelection() {
    window.getSelection().removeAllRanges();
    Android.onClearSelection();
}
// endregion

// region highlights
// Puts each piece of text inside range into a span of class cls.
function wrapRange(range, cls, uuid) {
    var root = range.commonAncestorContainer, nodes = [], n;
    if (root.nodeType == 3) {
        nodes.push(root);
    } else {
        var walker = document.createTreeWalker(root, NodeFilter.SHOW_TEXT, null, false);
        while ((n = walker.nextNode()))
            if (range.intersectsNode(n))
                nodes.push(n);
    }
    var startNode = range.startContainer, startOffset = range.startOffset;
    var endNode = range.endContainer, endOffset = range.endOffset;
    nodes.forEach(function (node) {
        var s = node == startNode ? startOffset : 0;
        var e = node == endNode ? endOffset : node.length;
        if (s >= e)
            return;
        if (e < node.length)
            node.splitText(e);
        if (s > 0)
            node = node.splitText(s);
        var span = document.createElement('span');
        span.className = cls;
        span.setAttribute('data-uuid', uuid);
        node.parentNode.replaceChild(span, node);
        span.appendChild(node);
    });
}

function unwrap(spans) {
    for (var i = 0; i < spans.length; i++) {
        var span = spans[i], parent = span.parentNode;
        while (span.firstChild)
            parent.insertBefore(span.firstChild, span);
        parent.removeChild(span);
        parent.normalize();
    }
}

function highlightSelection(cls) {
    var sel = window.getSelection();
    if (sel.rangeCount == 0 || sel.isCollapsed)
        return;
    wrapRange(sel.getRangeAt(0), cls, 'h' + new Date().getTime());
    clearSelection();
}

function removeHighlight(uuid) {
    unwrap(document.querySelectorAll('[data-uuid="' + uuid + '"]'));
}
// endregion
