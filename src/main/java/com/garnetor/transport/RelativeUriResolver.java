package com.garnetor.transport;

/**
 *  RelativeUriResolver
 *
 *  Resolves a URI reference against a base URI.
 *
 *  A URI is split into the following parts:
 *
 *    scheme : [//authority] [path] [?query] [#fragment]
 *
 *  An absolute URI reference given as input is returned unmodified.
 *  Otherwise the scheme, and the authority unless the reference has its
 *  own, are inherited from the base URI; query and fragment come from
 *  the reference.
 *
 *  Relative paths are merged with everything up to and including the
 *  last slash in the base URI path.
 **/
public final class RelativeUriResolver {
    /**
     * default private constructor, can not instantiate.
     **/
    private RelativeUriResolver() { }

    /**
     * Given a URI and a relative URI, resolve the relative URI based on the
     * base URI given.
     *
     * @param baseUri base URI (absolute uri)
     * @param relativeUri relative uri
     * @return String of resolved URI.
     **/
    public static String resolveRelative(final String baseUri,
                                         final String relativeUri) {
        return resolveRelative(baseUri, relativeUri, true);
    }

    /**
     * Given a URI and a relative URI, resolve the relative URI based on the
     * base URI given. Normalizes the path only if asked to.
     *
     * @param baseUri base URI (absolute uri)
     * @param relativeUri relative uri
     * @param normalizePath if true, normalize the merged path
     * @return String of resolved URI.
     **/
    public static String resolveRelative(final String baseUri,
                                         final String relativeUri,
                                         final boolean normalizePath) {
        // A null base leaves nothing to resolve against, so the reference is returned as given,
        // even when it is null.
        if (baseUri == null) {
            return relativeUri;
        }

        // Parsed versions
        ParsedUri base = new ParsedUri(baseUri);
        // A null relativeUri fails here with a NullPointerException, because the parser calls
        // startsWith on it.
        ParsedUri relative = new ParsedUri(relativeUri);

        // Empty relative URI is just the surrounding base.
        if ("".equals(relative.path) && relative.scheme == null
                && relative.authority == null && relative.query == null) {
            return constructUri(base.scheme, base.authority, base.path,
                                base.query, relative.fragment);
        }

        // An absolute relative URI bypasses the base URI.
        if (relative.scheme != null) {
            // The original string is returned rather than rebuilt, so its exact spelling is kept.
            return relativeUri;
        }

        String resultScheme = base.scheme;
        String resultQuery = relative.query;
        String resultFragment = relative.fragment;

        // A network-path reference such as "//other/p" keeps only the base scheme. Its path is
        // taken as is and is not normalized even when normalizePath is true.
        if (relative.authority != null) {
            return constructUri(resultScheme, relative.authority,
                                relative.path, resultQuery, resultFragment);
        }

        // from now on, we're constructing;
        String authority = base.authority;

        // if relative path is absolute, we bypass the base path
        if (relative.path.length() != 0
                && relative.path.charAt(0) == '/') {
            // Absolute paths are never normalized either; only merged relative paths pass through
            // the normalizer.
            return constructUri(resultScheme, authority, relative.path,
                                resultQuery, resultFragment);
        }

        // finally, we merge the paths
        String resultPath = mergePath(
                authority != null && base.path.length() == 0 ? "/" : base.path,
                relative.path, normalizePath);

        return constructUri(resultScheme, authority, resultPath,
                            resultQuery, resultFragment);
    }

    /**
     * Construct a URI from the provided fragments.
     *
     * @param scheme scheme
     * @param authority authority
     * @param path path
     * @param query query in the form of "a=b&b=c..."
     * @param fragment 'anchor' in the page
     * @return String version of the constructed URI
     **/
    private static String constructUri(final String scheme,
                                       final String authority,
                                       final String path,
                                       final String query,
                                       final String fragment) {
        // Initial capacity of 128 chars
        StringBuffer sb = new StringBuffer(128);

        // A null scheme or authority is left out along with its separator, so one reference that
        // had neither comes back as a bare path.
        if (scheme != null) {
            sb.append(scheme).append(':');
        }

        if (authority != null) {
            sb.append("//").append(authority);
        }

        // The path is appended unconditionally, so a null path would come out as the text "null".
        sb.append(path);

        if (query != null) {
            sb.append('?').append(query);
        }

        if (fragment != null) {
            sb.append('#').append(fragment);
        }

        return sb.toString();
    }

    /**
     * merges two paths
     *
     * @param basePath path from the base URI
     * @param relativePath path found in the relative URI
     * @param normalizePath when true, normalize the path
     * @return merged path string
     **/
    private static String mergePath(final String basePath,
                                    final String relativePath,
                                    final boolean normalizePath) {


        /* Only take local path up to the last / and ignore the rest */
        int lastSegmentStart = basePath.lastIndexOf('/');

        // With no slash in the base path, the relative path is used alone. Otherwise "/a/b" plus
        // "c" gives "/a/c".
        String baseCut = lastSegmentStart == -1
                         ? ""
                         : basePath.substring(0, lastSegmentStart + 1);

        String path = new StringBuffer().
                          append(baseCut).append(relativePath).toString();

        return normalizePath
               ? URIPathNormalizer.normalize(path)
               : path;
    }

    /**
     * Minimal internal URI parser splitting a URI into scheme, authority,
     * path, query and fragment.
     *
     * Name value pairs for query strings are not expanded here.
     **/
    private static class ParsedUri {
        /**
         * A part that is absent stays null, while an empty path stays as "". Callers test null and
         * "" to tell these apart.
         */
        String         scheme;
        String    authority;
        String         path;
        String        query;
        String     fragment;

        /**
         * Given a string name of a URI, construct objects representing
         * values for each part of that URI.
         **/
        ParsedUri(final String uri) {
            int pos = 0;

            // scheme
            if (!uri.startsWith("//")) {
                // The first colon before any '/', '?' or '#' is taken to end the scheme, so a
                // relative path such as "a:b" is parsed as having a scheme.
                final int colonIndex = uri.indexOf(":");
                final int delimiter = findNextHashOrQuestionaireOrSlash(uri, 0);
                if (colonIndex != -1 && (delimiter == -1 || colonIndex < delimiter)) {
                    scheme = uri.substring(0, colonIndex);
                    pos = colonIndex + 1;
                }
            }

            // authority
            if (uri.startsWith("//", pos)) {
                pos = pos + 2;

                final int authorityEnd =
                        findNextHashOrQuestionaireOrSlash(uri, pos);

                // When the authority runs to the end of the string, the path is set to "" and
                // query and fragment stay null.
                if (authorityEnd == -1) {
                    authority =  uri.substring(pos);
                    path = "";
                    return;
                } else {
                    authority = uri.substring(pos, authorityEnd);
                   pos = authorityEnd;
                }
            }

            // path
            final int pathEnd = findNextHashOrQuestionaire(uri, pos);

            // Here the path is known to be non-null. It may be "" when the URI ends at the
            // authority or is empty.
            if (pathEnd == -1) {
                path = uri.substring(pos);
                return;
            } else {
                path = uri.substring(pos, pathEnd);
                pos = pathEnd;
            }

            // query

            if (uri.charAt(pos) == '?') {
                pos = pos + 1;

                final int queryEnd = uri.indexOf('#', pos);

                if (queryEnd == -1) {
                    query = uri.substring(pos);
                    return;
                } else {
                    query = uri.substring(pos, queryEnd);
                    pos = queryEnd;
                }
            }

            // fragment
            fragment = uri.substring(pos + 1);
        }

        /**
         * This scan ends the authority at the first '#', '?' or '/' after it. It returns -1 when
         * none of them is found.
         */
        private static int findNextHashOrQuestionaireOrSlash(
                final String uri, final int startAt) {
            for (int pos = startAt, limit = uri.length(); pos < limit; pos++) {
                switch (uri.charAt(pos)) {
                case '#' : return pos;
                case '?' : return pos;
                case '/' : return pos;
                default:
                }
            }

            return -1;
        }

        /**
         * This scan ends the path at the first '#' or '?'. A '#' inside a query is found later by
         * indexOf.
         */
        private static int findNextHashOrQuestionaire(final String uri,
                                                      final int startAt) {
            for (int pos = startAt, limit = uri.length(); pos < limit; pos++) {
                switch (uri.charAt(pos)) {
                case '#' : return pos;
                case '?' : return pos;
                default:
                }
            }

            return -1;
        }
    }
}
