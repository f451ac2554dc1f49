/*
 * Supplies the CSS for the HTML reports as one string. The :root rule defines colour custom
 * properties, and the class rules use them: status banners and severity badges in ok, warning and
 * error colours, a grid of key/value facts, tables and a footer. The class names must match those
 * the report writers emit, such as banner-error or badge-warning; a mismatch is not reported
 * anywhere, the element just loses its styling.
 */
package com.brirelio.pro.validationreport;

/**
 * The stylesheet shared by every HTML report. Each writer inlines it and appends its own rules
 * after it; those rules rely on the custom properties {@code --accent}, {@code --ink} and
 * {@code --muted} defined here.
 */
final class HtmlReportStyle {

    /**
     * Only static access; never instantiated.
     */
    private HtmlReportStyle() {
    }

    /**
     * The trailing newline lets a writer append its own rules straight after. With border-box
     * sizing the 24px side padding sits inside the 960px page, leaving 912px, so the facts grid
     * with 260px minimum columns and 24px gaps fits three columns (3×260+2×24=828) but not four
     * (1112). The print rule drops the page padding and the width cap.
     */
    static String css() {
        return ":root{--accent:#0f766e;--ink:#1f2933;--muted:#616e7c;--line:#e4e7eb;"
            + "--ok:#e6f6f3;--warn:#fff7e0;--warn-ink:#8a5a00;--err:#fdecec;--err-ink:#b42318;}"
            + "*{box-sizing:border-box;}"
            + "body{margin:0;background:#f5f7fa;color:var(--ink);"
            + "font-family:-apple-system,'Segoe UI',Roboto,Helvetica,Arial,sans-serif;"
            + "font-size:14px;line-height:1.5;}"
            + ".page{max-width:960px;margin:0 auto;padding:32px 24px;background:#fff;}"
            + ".head{border-bottom:3px solid var(--accent);padding-bottom:16px;margin-bottom:24px;}"
            + ".product{color:var(--accent);font-weight:600;font-size:13px;letter-spacing:.04em;"
            + "text-transform:uppercase;}"
            + "h1{margin:4px 0;font-size:24px;}"
            + "h2{font-size:17px;margin:0 0 12px;}"
            + ".subtitle{color:var(--muted);}"
            + ".meta{color:var(--muted);font-size:12px;margin-top:6px;}"
            + ".banner{border-radius:6px;padding:12px 16px;margin:0 0 16px;border-left:4px solid;}"
            + ".banner-ok{background:var(--ok);border-color:var(--accent);color:var(--accent);}"
            + ".banner-warning{background:var(--warn);border-color:#f0b429;color:var(--warn-ink);}"
            + ".banner-error{background:var(--err);border-color:var(--err-ink);color:var(--err-ink);}"
            + ".banner-note{margin-top:6px;font-weight:400;color:var(--ink);font-size:13px;}"
            + ".facts{display:grid;grid-template-columns:repeat(auto-fill,minmax(260px,1fr));"
            + "gap:8px 24px;margin:0 0 24px;}"
            + ".fact{display:flex;justify-content:space-between;gap:12px;"
            + "border-bottom:1px solid var(--line);padding:4px 0;}"
            + ".k{color:var(--muted);}"
            + ".v{font-weight:600;text-align:right;word-break:break-word;}"
            + "table{width:100%;border-collapse:collapse;margin:0 0 24px;font-size:13px;}"
            + "th{text-align:left;background:#f0f4f8;color:var(--muted);font-weight:600;"
            + "padding:8px;border-bottom:1px solid var(--line);}"
            + "td{padding:8px;border-bottom:1px solid var(--line);vertical-align:top;"
            + "overflow-wrap:break-word;}"
            + ".badge{display:inline-block;border-radius:10px;padding:1px 8px;font-size:12px;"
            + "font-weight:600;white-space:nowrap;}"
            + ".badge-warning{background:var(--warn);color:var(--warn-ink);}"
            + ".badge-error{background:var(--err);color:var(--err-ink);}"
            + ".empty{color:var(--muted);font-style:italic;}"
            + ".foot{border-top:1px solid var(--line);margin-top:32px;padding-top:12px;"
            + "color:var(--muted);font-size:12px;}"
            + ".disclaimer{margin:0 0 8px;}"
            + ".publisher{margin:8px 0 0;font-weight:600;}"
            + "@media print{body{background:#fff;}.page{padding:0;max-width:none;}}\n";
    }
}
