package com.brirelio.pro.validationreport;

/**
 * Escapes text for HTML element content and attribute values in the reports.
 */
final class HtmlEscaper {

    private HtmlEscaper() {
    }

    /** Escapes {@code & < > " '}; null gives an empty string. */
    static String escape(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
