/*
 * Stand-in for the store's server: the catalogue of store.json and what users did (sign-in,
 * favourites, comments, ratings, likes, test-only purchases), kept in memory. Every answer is
 * computed from these. Billing answers unpaid: nothing here sells a paid product.
 */
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import ir.misalia.tools.aes.CryptoException;
import ir.misalia.tools.aes.CryptoUtils;

@SuppressWarnings("unchecked")
final class Store {
    /** A refused call: status 0 answers {"Error":{"Text":...}}, any other is an HTTP error. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String text) {
            super(text);
            this.status = status;
        }

        Fail(String text) {
            this(0, text);
        }
    }

    static final String HOST = "https://books.example";
    private final Map<String, Object> data;
    private final List<Map<String, Object>> products, comments, ratings, users;
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<Long, Set<Long>> favourites = new HashMap<>();
    /** Products bought, by user id: only tests add to it (src/test/java/stubserver/Purchases.java). */
    final Map<Long, Set<Long>> bought = new HashMap<>();
    private final Map<Long, Map<Long, Boolean>> votes = new HashMap<>();
    /** CodeID of each book (encrypted) and attachment file to its bytes, product id and free flag. */
    private final Map<String, Object[]> files = new HashMap<>();
    final Map<Long, byte[]> covers = new HashMap<>();
    /** The test page's two downloads (fragments/TestFragment), by lower-case path. */
    final Map<String, byte[]> downloads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Store() throws IOException {
        try (InputStream in = Store.class.getResourceAsStream("/stubserver/store.json")) {
            data = (Map<String, Object>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        products = list("products");
        comments = list("comments");
        ratings = list("ratings");
        users = list("users");
        List<Map<String, Object>> chapters = list("chapters");
        for (Map<String, Object> p : products) {
            long id = num(p.get("Id"));
            List<List<String>> pages = Books.pages((String) p.get("TitleEn"), chapters);
            byte[] book = num(p.get("FileType")) == 1 ? Books.pdf(pages) : Books.epub(p, authorsName(p), chapters);
            try {
                files.put(code("book", id), new Object[]{CryptoUtils.encrypt(null, null, book), id, false});
            } catch (CryptoException e) {
                throw new IOException(e);
            }
            covers.put(id, Books.png(id, 300, 420));
            for (Map<String, Object> a : (List<Map<String, Object>>) p.get("Attachments")) {
                byte[] bytes = ((String) a.get("Name")).endsWith(".pdf") ? Books.pdf(pages.subList(0, 2))
                        : ((String) a.get("Text")).getBytes(StandardCharsets.UTF_8);
                files.put(code("attachment", num(a.get("Id"))), new Object[]{bytes, id, a.get("IsFreeDownload")});
            }
        }
        downloads.put("/downloads/resumeguide.pdf", Books.pdf(List.of(List.of("Resume Guide", "", "A sample download of the test page."))));
        downloads.put("/downloads/app", Books.zip("readme.txt", "A sample download of the test page, saved as app.apk.\n"));
    }

    private List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) data.get(key);
    }

    static long num(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o).trim());
    }

    private static String code(String kind, long id) {
        return UUID.nameUUIDFromBytes((kind + id).getBytes(StandardCharsets.UTF_8)).toString();
    }

    // ---------------------------------------------------------------- users and sign-in

    Map<String, Object> user(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : userById(id);
    }

    Map<String, Object> needUser(String token) {
        Map<String, Object> u = user(token);
        if (u == null) throw new Fail("لطفا ابتدا وارد شوید");
        return u;
    }

    private Map<String, Object> userById(long id) {
        return users.stream().filter(u -> num(u.get("userId")) == id).findFirst().orElse(null);
    }

    private static String fullName(Map<String, Object> u) {
        return (u.get("name") + " " + u.get("family")).trim();
    }

    Object sendCode(String mobile) {
        if (mobile == null || !mobile.trim().matches("\\+?\\d{10,13}")) throw new Fail("شماره موبایل نادرست است");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile.trim(), code);
        System.out.println("[stub server] activation code for " + mobile.trim() + ": " + code);
        return true;
    }

    String lastCode(String mobile) {
        return codes.get(mobile);
    }

    Object checkCode(String mobile, String code) {
        mobile = mobile == null ? "" : mobile.trim();
        if (code == null || !code.trim().equals(codes.get(mobile))) throw new Fail("کد فعال‌سازی نادرست است");
        codes.remove(mobile);
        final String m = mobile;
        Map<String, Object> u = users.stream().filter(x -> m.equals(x.get("mobile"))).findFirst().orElse(null);
        if (u == null) {
            u = new LinkedHashMap<>();
            u.put("userId", users.stream().mapToLong(x -> num(x.get("userId"))).max().orElse(0) + 1);
            u.put("mobile", mobile);
            u.put("name", "");
            u.put("family", "");
            u.put("balance", 0L);
            users.add(u);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, num(u.get("userId")));
        return account(u, token);
    }

    Object setName(String token, String name, String family) {
        Map<String, Object> u = needUser(token);
        if (name == null || name.trim().isEmpty()) throw new Fail("لطفا نام خود را وارد کنید");
        u.put("name", name.trim());
        u.put("family", family == null ? "" : family.trim());
        return account(u, token);
    }

    private static Object account(Map<String, Object> u, String token) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (String k : new String[]{"userId", "token", "mobile", "name", "family", "balance"}) r.put(k, k.equals("token") ? token : u.get(k));
        return r;
    }

    Object profile(String token) {
        Map<String, Object> u = needUser(token), r = new LinkedHashMap<>();
        r.put("Name", u.get("name"));
        r.put("Family", u.get("family"));
        r.put("Balance", u.get("balance"));
        return r;
    }

    // ---------------------------------------------------------------- products and lists

    Map<String, Object> product(Object id) {
        long pid;
        try {
            pid = num(id);
        } catch (Exception e) {
            throw new Fail("شناسه محصول نادرست است");
        }
        return products.stream().filter(p -> num(p.get("Id")) == pid).findFirst()
                .orElseThrow(() -> new Fail("محصول یافت نشد"));
    }

    /** What the app charges: the sale price when it is below the price, else the price. */
    static long price(Map<String, Object> p) {
        long price = num(p.get("Price")), sale = num(p.get("SalePrice"));
        return price > sale && sale >= 0 ? sale : price;
    }

    private static String authorsName(Map<String, Object> p) {
        List<Map<String, Object>> authors = (List<Map<String, Object>>) p.get("Authors");
        return authors.stream().filter(a -> !"مترجم".equals(a.get("AuthorRoleTitle")) && !"ویراستار".equals(a.get("AuthorRoleTitle")))
                .map(a -> (String) a.get("AuthorName")).collect(Collectors.joining("، "));
    }

    private List<Map<String, Object>> ratingsOf(long pid) {
        return ratings.stream().filter(r -> num(r.get("ProductId")) == pid).collect(Collectors.toList());
    }

    private static double average(List<Map<String, Object>> rates) {
        double avg = rates.stream().mapToLong(r -> num(r.get("Rate"))).average().orElse(0);
        return Math.round(avg * 10) / 10.0;
    }

    private Map<String, Object> item(Map<String, Object> p) {
        long id = num(p.get("Id"));
        List<Map<String, Object>> rates = ratingsOf(id);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("Id", id);
        r.put("ImgSrc", HOST + "/images/products/" + id + ".png");
        r.put("Title", p.get("Title"));
        r.put("AuthorsName", authorsName(p));
        r.put("RateAvg", average(rates));
        r.put("RateCount", rates.size());
        r.put("Price", p.get("Price"));
        r.put("SalePrice", p.get("SalePrice"));
        return r;
    }

    private List<Map<String, Object>> group(String name) {
        List<Map<String, Object>> l = new ArrayList<>(products);
        switch (name) {
            case "newest":
                l.sort(Comparator.comparingLong((Map<String, Object> p) -> num(p.get("Id"))).reversed());
                return l;
            case "free":
                l.removeIf(p -> price(p) != 0);
                return l;
            case "bestrated":
                l.sort(Comparator.comparingDouble((Map<String, Object> p) -> average(ratingsOf(num(p.get("Id"))))).reversed());
                return l;
            default:
                throw new Fail("فهرست یافت نشد");
        }
    }

    Object home() {
        List<Object> r = new ArrayList<>();
        for (Map<String, Object> g : list("groups")) {
            Map<String, Object> m = new LinkedHashMap<>(g);
            m.put("items", group((String) g.get("Name")).stream().limit(10).map(this::item).collect(Collectors.toList()));
            r.add(m);
        }
        return r;
    }

    Object labels() {
        return data.get("labels");
    }

    private static void labelAndBelow(List<Map<String, Object>> labels, long id, boolean inside, Set<Long> out) {
        for (Map<String, Object> l : labels) {
            boolean in = inside || num(l.get("Id")) == id;
            if (in) out.add(num(l.get("Id")));
            labelAndBelow((List<Map<String, Object>>) l.getOrDefault("children", List.of()), id, in, out);
        }
    }

    private static String fold(String s) {
        return s.toLowerCase(Locale.ROOT).replace('ي', 'ی').replace('ك', 'ک').replace("\u200c", " ");
    }

    /** GetProductsList: keyWord search, or the list named by category, paged by start and limit. */
    Object productList(Map<String, String> f) {
        String keyWord = f.getOrDefault("keyword", "").trim(), category = f.getOrDefault("category", "");
        Map<String, Object> u = user(f.get("token"));
        List<Map<String, Object>> l;
        if (!keyWord.isEmpty()) {
            String k = fold(keyWord);
            l = products.stream().filter(p -> fold(p.get("Title") + " " + p.get("TitleEn") + " "
                    + ((List<Map<String, Object>>) p.get("Authors")).stream().map(a -> (String) a.get("AuthorName")).collect(Collectors.joining(" "))).contains(k))
                    .collect(Collectors.toList());
        } else if (category.equals("CategoryList")) {
            Set<Long> ids = new HashSet<>();
            labelAndBelow(list("labels"), num(f.getOrDefault("labelid", "-1")), false, ids);
            l = products.stream().filter(p -> ((List<Object>) p.get("Labels")).stream().anyMatch(x -> ids.contains(num(x))))
                    .collect(Collectors.toList());
        } else if (category.equals("userfavoriteproduct") || category.equals("myProducts")) {
            if (u == null) throw new Fail("لطفا ابتدا وارد شوید");
            Set<Long> ids = (category.equals("myProducts") ? bought : favourites).getOrDefault(num(u.get("userId")), Set.of());
            l = ids.stream().map(this::product).collect(Collectors.toList());
        } else {
            l = category.isEmpty() ? products : group(category);
        }
        int start = (int) Math.max(0, num(f.getOrDefault("start", "0"))), limit = (int) Math.max(0, num(f.getOrDefault("limit", "10")));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("count", l.size());
        r.put("items", l.stream().skip(start).limit(limit).map(this::item).collect(Collectors.toList()));
        return r;
    }

    // ---------------------------------------------------------------- details, comments, ratings

    private Object rate(long pid, Map<String, Object> u) {
        List<Map<String, Object>> rates = ratingsOf(pid);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("Average", average(rates));
        r.put("Count", rates.size());
        String[] names = {"OneStar", "TwoStar", "ThreeStar", "FourStar", "FiveStar"};
        for (int s = 1; s <= 5; s++) {
            final int star = s;
            r.put(names[s - 1], rates.stream().filter(x -> num(x.get("Rate")) == star).count());
        }
        r.put("UserRate", u == null ? 0 : rates.stream().filter(x -> num(x.get("UserId")) == num(u.get("userId")))
                .mapToLong(x -> num(x.get("Rate"))).findFirst().orElse(0));
        return r;
    }

    private Map<String, Object> commentById(long id) {
        return comments.stream().filter(c -> num(c.get("Id")) == id).findFirst().orElse(null);
    }

    private String commentName(Map<String, Object> c) {
        if (c.get("FullName") != null) return (String) c.get("FullName");
        Map<String, Object> u = userById(num(c.get("UserId")));
        return u == null ? "" : fullName(u);
    }

    private Map<String, Object> likes(Map<String, Object> c, Map<String, Object> u) {
        long id = num(c.get("Id"));
        Map<Long, Boolean> v = votes.getOrDefault(id, Map.of());
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("LikeCount", num(c.get("LikeCount")) + v.values().stream().filter(b -> b).count());
        r.put("DisLikeCount", num(c.get("DisLikeCount")) + v.values().stream().filter(b -> !b).count());
        r.put("UserLike", u == null ? null : v.get(num(u.get("userId"))));
        return r;
    }

    Object comments(long pid, int start, int limit, Map<String, Object> u) {
        List<Map<String, Object>> l = comments.stream().filter(c -> num(c.get("ProductId")) == pid)
                .sorted(Comparator.comparingLong((Map<String, Object> c) -> num(c.get("Id"))).reversed()).collect(Collectors.toList());
        List<Object> page = new ArrayList<>();
        for (Map<String, Object> c : l.subList(Math.min(start, l.size()), Math.min(start + limit, l.size()))) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("Id", c.get("Id"));
            r.put("CodeId", code("comment", num(c.get("Id"))));
            Map<String, Object> parent = c.get("ParentId") == null ? null : commentById(num(c.get("ParentId")));
            if (parent != null) {
                r.put("ParentId", parent.get("Id"));
                r.put("ParentText", parent.get("Text"));
                r.put("ParentFullName", commentName(parent));
            }
            r.put("Text", c.get("Text"));
            r.put("Rate", c.getOrDefault("Rate", 0L));
            r.putAll(likes(c, u));
            r.put("FullName", commentName(c));
            r.put("Date", c.get("Date"));
            r.put("IsAdmin", Boolean.TRUE.equals(c.get("IsAdmin")));
            page.add(r);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("Comments", page);
        r.put("Start", start);
        r.put("Limit", limit);
        r.put("Count", l.size());
        return r;
    }

    Object details(Map<String, String> f, boolean all) {
        Map<String, Object> p = product(f.get("pid")), u = user(f.get("token"));
        long id = num(p.get("Id"));
        int start = (int) Math.max(0, num(f.getOrDefault("start", "0"))), limit = (int) Math.max(0, num(f.getOrDefault("limit", "5")));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("Rate", rate(id, u));
        r.put("comments", comments(id, start, limit, u));
        if (!all) return r;
        Map<String, Object> info = new LinkedHashMap<>(p);
        for (String k : new String[]{"Authors", "Attachments", "Reviews", "Labels", "TitleEn", "Version"}) info.remove(k);
        info.put("AuthorsName", authorsName(p));
        info.put("FileTypeTitle", num(p.get("FileType")) == 1 ? "pdf" : "epub");
        r.put("Info", info);
        r.put("Authors", p.get("Authors"));
        r.put("File", Map.of("CodeID", code("book", id)));
        List<Object> attachments = new ArrayList<>();
        for (Map<String, Object> a : (List<Map<String, Object>>) p.get("Attachments")) {
            Map<String, Object> m = new LinkedHashMap<>(a);
            String code = code("attachment", num(a.get("Id")));
            m.remove("Text");
            m.put("ProductId", id);
            m.put("CodeID", code);
            m.put("ImgName", a.get("Name"));
            m.put("FileSize", ((byte[]) files.get(code)[0]).length);
            attachments.add(m);
        }
        r.put("Attachments", attachments);
        List<Object> reviews = new ArrayList<>();
        for (Map<String, Object> v : (List<Map<String, Object>>) p.get("Reviews")) {
            Map<String, Object> m = new LinkedHashMap<>(v);
            m.remove("Body");
            m.put("Text", HOST + "/Review.aspx?id=" + v.get("ReviewId"));
            reviews.add(m);
        }
        r.put("Reviews", reviews);
        r.put("IsFavorite", u != null && favourites.getOrDefault(num(u.get("userId")), Set.of()).contains(id));
        return r;
    }

    /** The text of a review for its page, or null. */
    Map<String, Object> review(String id) {
        for (Map<String, Object> p : products)
            for (Map<String, Object> v : (List<Map<String, Object>>) p.get("Reviews"))
                if (String.valueOf(v.get("ReviewId")).equals(id)) return v;
        return null;
    }

    Object insertComment(Map<String, String> f) {
        Map<String, Object> u = needUser(f.get("token")), p = product(f.get("pid"));
        long rate = num(f.getOrDefault("rate", "0")), pid = num(p.get("Id")), uid = num(u.get("userId"));
        if (rate < 1 || rate > 5) throw new Fail("لطفا امتیاز دهید");
        String text;
        try {
            text = new String(Base64.getMimeDecoder().decode(f.getOrDefault("t", "")), StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException e) {
            throw new Fail("متن نظر خوانده نشد");
        }
        if (text.isEmpty()) throw new Fail("لطفا نظر خود را وارد کنید");
        ratings.removeIf(r -> num(r.get("ProductId")) == pid && num(r.get("UserId")) == uid);
        ratings.add(new LinkedHashMap<>(Map.of("ProductId", pid, "UserId", uid, "Rate", rate)));
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("Id", comments.stream().mapToLong(x -> num(x.get("Id"))).max().orElse(0) + 1);
        c.put("ProductId", pid);
        c.put("UserId", uid);
        c.put("Rate", rate);
        c.put("Date", jalali(LocalDate.now()));
        c.put("LikeCount", 0L);
        c.put("DisLikeCount", 0L);
        c.put("Text", text);
        comments.add(c);
        return true;
    }

    /** A like or dislike; the same vote again takes it back. */
    Object likeOrDislike(Map<String, String> f) {
        Map<String, Object> u = needUser(f.get("token"));
        String codeId = f.getOrDefault("comid", "");
        Map<String, Object> c = comments.stream().filter(x -> code("comment", num(x.get("Id"))).equals(codeId)).findFirst()
                .orElseThrow(() -> new Fail("نظر یافت نشد"));
        Map<Long, Boolean> v = votes.computeIfAbsent(num(c.get("Id")), k -> new HashMap<>());
        long uid = num(u.get("userId"));
        boolean like = "1".equals(f.get("islike"));
        if (Boolean.valueOf(like).equals(v.get(uid))) v.remove(uid);
        else v.put(uid, like);
        Map<String, Object> r = likes(c, u);
        r.put("CommentId", codeId);
        return r;
    }

    static String jalali(LocalDate d) {
        int gy = d.getYear(), gm = d.getMonthValue(), gy2 = gm > 2 ? gy + 1 : gy;
        int[] before = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + d.getDayOfMonth() + before[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        long jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30, jd = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
        return String.format("%d/%02d/%02d", jy, jm, jd);
    }

    // ---------------------------------------------------------------- favourites and billing

    Object favourite(String token, Object pid, boolean add) {
        Map<String, Object> u = user(token);
        if (u == null) return -1;
        long id;
        try {
            id = num(product(pid).get("Id"));
        } catch (Fail e) {
            return -1;
        }
        Set<Long> s = favourites.computeIfAbsent(num(u.get("userId")), k -> new LinkedHashSet<>());
        if (add) s.add(id);
        else s.remove(id);
        return add ? 1 : 0;
    }

    /** True for a free product (for anyone signed in) or one marked bought for this user. */
    boolean mayHave(Map<String, Object> u, long pid) {
        return u != null && (price(product(pid)) == 0 || bought.getOrDefault(num(u.get("userId")), Set.of()).contains(pid));
    }

    Object isBought(String token, Object pid) {
        return mayHave(user(token), num(product(pid).get("Id")));
    }

    Object buy(String token, Object pid) {
        needUser(token);
        if (price(product(pid)) == 0) return true;
        throw new Fail("پرداخت در این نسخه در دسترس نیست");
    }

    /** The bytes of book/DownloadPage.aspx, or an HTTP error. */
    byte[] download(String codeId, String token) {
        Object[] file = files.get(codeId);
        if (file == null) throw new Fail(404, "file not found");
        Map<String, Object> u = user(token);
        if (u == null) throw new Fail(401, "invalid token");
        if (!Boolean.TRUE.equals(file[2]) && !mayHave(u, (Long) file[1])) throw new Fail(403, "product not bought");
        return (byte[]) file[0];
    }

    // ---------------------------------------------------------------- sync

    /** mobile/syncTable.ashx: the rows of table t newer than version v (the catalogue as table "Product"). */
    Object sync(String table, long version) {
        List<Object> rows = new ArrayList<>();
        if (!"product".equalsIgnoreCase(table)) return rows;
        for (Map<String, Object> p : products) {
            if (num(p.get("Version")) <= version) continue;
            Map<String, Object> r = item(p);
            r.remove("ImgSrc");
            r.put("FileType", p.get("FileType"));
            r.put("Version", p.get("Version"));
            r.put("IsDeleted", false);
            rows.add(r);
        }
        return rows;
    }
}
