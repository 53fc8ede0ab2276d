/*
 * Parses HLS master playlists into quality rungs, picks one rung by a height cap, and rewrites
 * master or media playlists so every URI passes through a caller-supplied rename function.
 * parseVariants numbers the variants by position, and pickVariant chooses one of them.
 * rewriteMasterPlaylist then uses that variant's index and tag line to keep only its stream entry
 * and the media groups it names. Every method trims lines first, and the rewrite methods drop
 * blank lines. The class holds no mutable state, so INSTANCE can be shared.
 */
package com.britetor.offlinedownloads;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * HLS playlist parsing, quality pick, and rewriting playlists so their URIs
 * point at local file references.
 */
public final class PlaylistParser {

    /**
     * Sole instance, because the constructor below is private.
     */
    public static final PlaylistParser INSTANCE = new PlaylistParser();

    private PlaylistParser() {}

    /**
     * Group 1 is the quoted URI value that rewriteUriTag passes to rename.
     */
    private static final Regex URI_REGEX = new Regex("URI=\"([^\"]+)\"");
    /**
     * Group 1 is the media type and group 2 the group name, which getMatchValue reads. The leading
     * \b stops a match inside a longer attribute name.
     */
    private static final Regex MEDIA_TYPE_REGEX =
        new Regex("\\b(AUDIO|SUBTITLES|VIDEO)=\"([^\"]+)\"");
    private static final Regex GROUP_ID_REGEX = new Regex("GROUP-ID=\"([^\"]+)\"");
    /**
     * Group 1 is the number after the x, so RESOLUTION=1280x720 yields 720.
     */
    private static final Regex RESOLUTION_REGEX =
        new Regex("RESOLUTION=\\d+x(\\d+)");
    /**
     * The quote is optional, so NAME="720p" and NAME=720p both yield 720.
     */
    private static final Regex NAME_HEIGHT_REGEX =
        new Regex("NAME=\"?(\\d+)p");

    /** One quality rung of a master playlist. */
    public static final class Variant {
        /**
         * Zero-based position among parsed variants, which must line up with the stream counter in
         * rewriteMasterPlaylist.
         */
        private final int index;
        private final String infLine;
        private final String uri;
        /**
         * Null when neither RESOLUTION nor NAME gave a number; pickVariant treats such rungs
         * separately.
         */
        private final Integer height;

        public Variant(int index, String infLine, String uri, Integer height) {
            this.index = index;
            this.infLine = infLine;
            this.uri = uri;
            this.height = height;
        }

        public Integer getHeight() { return height; }
        public int getIndex() { return index; }
        public String getInfLine() { return infLine; }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Variant)) return false;
            Variant v = (Variant) o;
            return index == v.index
                && infLine.equals(v.infLine)
                && uri.equals(v.uri)
                && Intrinsics.areEqual(height, v.height);
        }

        /**
         * Matches equals: a null height contributes 0.
         */
        @Override public int hashCode() {
            int h = Integer.hashCode(index);
            h = 31 * h + infLine.hashCode();
            h = 31 * h + uri.hashCode();
            h = 31 * h + (height == null ? 0 : height.hashCode());
            return h;
        }

        @Override public String toString() {
            return "Variant(index=" + index + ", infLine=" + infLine
                + ", uri=" + uri + ", height=" + height + ")";
        }
    }

    /**
     * Resolve the height a stream advertises: take RESOLUTION when present
     * (fall back to NAME like "NAME=\"720p\"" or "NAME=720p"), null otherwise.
     */
    private static Integer parseHeight(String infLine) {
        // RESOLUTION takes priority. If its digits don't fit in an int, toIntOrNull returns null
        // and the NAME attribute is tried next.
        MatchResult resolution = RESOLUTION_REGEX.find(infLine, 0);
        if (resolution != null) {
            java.util.List<String> g = resolution.getGroupValues();
            String s = g == null ? null : g.get(1);
            if (s != null) {
                Integer h = StringsKt.toIntOrNull(s);
                if (h != null) return h;
            }
        }
        MatchResult name = NAME_HEIGHT_REGEX.find(infLine, 0);
        if (name != null) {
            java.util.List<String> g = name.getGroupValues();
            String s = g == null ? null : g.get(1);
            // Returned even when toIntOrNull yields null, so an oversized NAME number gives a null
            // height.
            if (s != null) return StringsKt.toIntOrNull(s);
        }
        return null;
    }

    /**
     * Rewrite every URI="..." attribute on an HLS tag line through {@code rename}.
     */
    private static String rewriteUriTag(String line, Function1<? super String, String> rename) {
        // rename is invoked once per URI attribute, and a line without one comes back unchanged.
        return URI_REGEX.replace(line, m -> {
            java.util.List<String> g = m.getGroupValues();
            return "URI=\"" + rename.invoke(g.get(1)) + "\"";
        });
    }

    /**
     * Pick one quality rung from a master playlist's variants: the tallest
     * variant not above `maxHeight`; falls back to the lowest height when
     * every rung is too tall, and to the first listed variant when none
     * advertise a height.
     */
    public Variant pickVariant(java.util.List<Variant> variants, int maxHeight) {
        if (variants.isEmpty()) throw new IllegalArgumentException("no quality rungs");

        java.util.List<Variant> withHeight = new java.util.ArrayList<>();
        for (Variant v : variants) if (v.height != null) withHeight.add(v);
        // With no heights to compare, the first listed variant wins.
        if (withHeight.isEmpty()) return CollectionsKt.first(variants);

        // For example, with heights 1080, 720 and 480 and maxHeight 720, the fitting rungs are 720
        // and 480, and 720 is picked. With maxHeight 360 nothing fits, so the 480 rung is returned
        // by the loop further down.
        java.util.List<Variant> fitting = new java.util.ArrayList<>();
        for (Variant v : withHeight) {
            if (v.height <= maxHeight) fitting.add(v);
        }
        Variant best = null;
        java.util.Iterator<Variant> it = fitting.iterator();
        if (it.hasNext()) {
            best = it.next();
            int bestHeight = best.height;
            while (it.hasNext()) {
                Variant v = it.next();
                // A strict comparison keeps the earliest variant among rungs of equal height.
                if (bestHeight < v.height) {
                    best = v;
                    bestHeight = v.height;
                }
            }
        }
        if (best != null) return best;
        // Reached only when every rung with a height is above maxHeight. withHeight is non-empty
        // here, so the result is never null.
        Variant lowest = null;
        java.util.Iterator<Variant> it2 = withHeight.iterator();
        if (it2.hasNext()) {
            lowest = it2.next();
            int lowestHeight = lowest.height;
            while (it2.hasNext()) {
                Variant v = it2.next();
                if (lowestHeight > v.height) {
                    lowest = v;
                    lowestHeight = v.height;
                }
            }
        }
        return lowest;
    }

    private static String getMatchValue(MatchResult it) {
        return it.getGroupValues().get(2);
    }

    /**
     * Strip a master playlist down to the chosen variant: only its
     * #EXT-X-STREAM-INF line and URI are kept, `#EXT-X-MEDIA` lines are kept
     * only for the groups it references, and I-FRAME-STREAM-INF lines are
     * dropped. All URIs are replaced through `rename`.
     */
    public String rewriteMasterPlaylist(
        String master,
        Variant chosen,
        Function1<? super String, String> rename
    ) {
        // Group names the chosen variant references, e.g. AUDIO="aud" gives {"aud"}. The media
        // type is discarded, so any media line whose GROUP-ID equals one of these names is kept.
        java.util.Set<String> neededGroups =
            SequencesKt.toSet(
                SequencesKt.map(
                    MEDIA_TYPE_REGEX.findAll(chosen.infLine, 0),
                    PlaylistParser::getMatchValue
                )
            );
        StringBuilder out = new StringBuilder();
        // Starts at -1 so the first stream tag becomes 0, the same numbering parseVariants gives.
        int index = -1;
        boolean keepNextUriLine = false;
        boolean skipNextUriLine = false;
        java.util.List<String> lines = StringsKt.lines(master);
        java.util.List<String> trimmed = new java.util.ArrayList<>(CollectionsKt.collectionSizeOrDefault(lines, 10));
        for (String line : lines) {
            trimmed.add(StringsKt.trim(line).toString());
        }

        for (String line : trimmed) {
            if (line.length() == 0) continue;

            // The I-FRAME tag begins with "#EXT-X-I-FRAME", so it never matches here and falls
            // through to its own branch.
            if (StringsKt.startsWith(line, "#EXT-X-STREAM-INF", false)) {
                index += 1;
                if (index == chosen.index) {
                    out.append(line);
                    out.append('\n');
                    keepNextUriLine = true;
                } else {
                    skipNextUriLine = true;
                }
            } else if (StringsKt.startsWith(line, "#EXT-X-I-FRAME-STREAM-INF", false)) {
                continue;
            } else if (StringsKt.startsWith(line, "#EXT-X-MEDIA:", false)) {
                MatchResult match = GROUP_ID_REGEX.find(line, 0);
                String groupId;
                if (match != null) {
                    java.util.List<String> g = match.getGroupValues();
                    groupId = g == null ? null : g.get(1);
                } else {
                    groupId = null;
                }
                if (groupId != null && neededGroups.contains(groupId)) {
                    out.append(rewriteUriTag(line, rename));
                    out.append('\n');
                }
            } else if (StringsKt.startsWith(line, "#", false)) {
                out.append(rewriteUriTag(line, rename));
                out.append('\n');
            } else if (keepNextUriLine) {
                out.append(rename.invoke(line));
                out.append('\n');
                keepNextUriLine = false;
            } else if (skipNextUriLine) {
                skipNextUriLine = false;
            }
        }

        // Every kept line ends in a newline, including the last one.
        return out.toString();
    }

    /** Rewrite a media playlist so every URI (segments, maps, keys) maps through `rename`. */
    public String rewriteMediaPlaylist(
        String playlist,
        Function1<? super String, String> rename
    ) {
        StringBuilder out = new StringBuilder();
        java.util.List<String> lines = StringsKt.lines(playlist);
        java.util.List<String> trimmed = new java.util.ArrayList<>(CollectionsKt.collectionSizeOrDefault(lines, 10));
        for (String line : lines) {
            trimmed.add(StringsKt.trim(line).toString());
        }

        for (String line : trimmed) {
            if (line.length() == 0) {
                continue;
            }
            // Tags such as keys and maps carry their URIs as attributes. Every other non-blank
            // line is treated as a segment URI and renamed whole.
            if (StringsKt.startsWith(line, "#", false)) {
                out.append(rewriteUriTag(line, rename));
                out.append('\n');
            } else {
                out.append(rename.invoke(line));
                out.append('\n');
            }
        }

        return out.toString();
    }

    /** Parse the master playlist's variant streams. */
    public java.util.List<Variant> parseVariants(String master) {
        java.util.List<String> lines = StringsKt.lines(master);
        java.util.List<String> trimmed = new java.util.ArrayList<>(CollectionsKt.collectionSizeOrDefault(lines, 10));
        for (String line : lines) {
            trimmed.add(StringsKt.trim(line).toString());
        }

        java.util.List<Variant> variants = new java.util.ArrayList<>();
        int i = 0;
        while (i < trimmed.size()) {
            String line = trimmed.get(i);
            if (!StringsKt.startsWith(line, "#EXT-X-STREAM-INF", false)) {
                i += 1;
                continue;
            }
            // Scans past blank lines and tags to the next plain line, which is taken as this
            // stream's URI.
            int uri = i + 1;
            while (uri < trimmed.size()
                && (trimmed.get(uri).length() == 0
                    || StringsKt.startsWith(trimmed.get(uri), "#", false))) {
                uri += 1;
            }
            // A stream tag with no URI line before the end adds no variant. Because the index is
            // variants.size(), the numbering stays gap-free.
            if (uri < trimmed.size()) {
                variants.add(new Variant(
                    variants.size(), trimmed.get(i),
                    trimmed.get(uri), parseHeight(trimmed.get(i))));
            }
            // Resumes after the URI line. If the scan ran off the end, i goes past the size and
            // the loop stops.
            i = uri + 1;
        }
        return variants;
    }
}
