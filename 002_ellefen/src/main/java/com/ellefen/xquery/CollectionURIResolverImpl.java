/*
 * Resolves a collection URI to an iterator of absolute URI strings naming the files in a directory
 * or the entries of a zip or jar archive. resolve picks a branch by scheme: converter and adapter
 * URIs wrap the recursive result for the URI after their '?', file URIs produce a
 * DirectoryIterator, zip or jar URIs produce a ZipFileIterator, and any other scheme yields null.
 * The query part is parsed by CollectionOptions into a name filter, a recurse flag and a
 * comparator built by a factory that matches the item type, File or ZipEntry. Both collection
 * iterators extend AbstractCollectionIterator, which looks one item ahead and reads a null from
 * _next as the end. An archive iterator holds its ZipFile open until close is called.
 */
package com.ellefen.xquery;

import com.ellefen.xquery.util.ArrayIterator;
import com.ellefen.xquery.util.ClosableResource;
import com.ellefen.xquery.util.EmptyIterator;
import com.ellefen.xquery.util.FastStringBuffer;
import com.ellefen.xquery.util.UnsynchronizedStack;
import com.ellefen.xquery.util.XQueryException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.transform.TransformerException;

/**
 * Default CollectionURIResolver
 */
public class CollectionURIResolverImpl implements CollectionURIResolver {

    /**
     * The one instance handed out; the class has no instance fields, so every caller shares it.
     */
    public final static CollectionURIResolverImpl Singleton = new CollectionURIResolverImpl();

    /**
     * Private so that Singleton is the only instance.
     */
    private CollectionURIResolverImpl() {
    }

    /**
     * @param href the collection URI
     * @return a Collection associated with the provided Collection URI
     */
    public Iterator resolve(String href, String base) throws TransformerException {
        try {
            // A null href gives an empty iterator, while null is the result for unsupported
            // schemes and for converter URIs with nothing after '?'.
            if (href == null) {
                return EmptyIterator.Instance;
            }
            URI uri = URIResolverImpl.toURI(href, base);
            assert uri != null;

            // A URI with no scheme matches none of the branches below, so resolve returns null for
            // it.
            String scheme = uri.getScheme();
            boolean isConverter = scheme != null
                    && ("converter".equals(scheme) || "adapter".equals(scheme));
            if (isConverter)
            {
                // The converter prefix keeps its '?' so it can be prepended verbatim:
                // "converter:x?file:/d" splits into "converter:x?" and "file:/d", the latter is
                // resolved recursively with the same base, and an item "file:/d/a.xml" comes back
                // as "converter:x?file:/d/a.xml". A missing '?', or one at the very end, leaves
                // nothing to resolve.
                int len = href.length();
                int index = href.indexOf('?');
                if (index == -1 || index == len - 1) {
                    return null;
                }
                String baseUriConverter = href.substring(0, index + 1);
                String baseUri = href.substring(index + 1);
                // A null from the inner resolve, such as for an unsupported inner scheme, is
                // returned without wrapping.
                Iterator iter = resolve(baseUri, base);
                if (iter != null) {
                    iter = new ConverterIterator(baseUriConverter, iter);
                }
                return iter;
            }
            boolean isFile = scheme != null && "file".equals(scheme);
            boolean isZip = scheme != null && ("zip".equals(scheme) || "jar".equals(scheme));
            if (isZip) {
                // "zip:" and "jar:" are both four characters, so substring(4) drops the prefix and
                // the rest is resolved against base again; if that rest does not parse as a URL it
                // is taken as a local file path.
                uri = URIResolverImpl.toURI(href.substring(4), base);
                href = uri.toString();
                try {
                    new URL(href);
                    // ok, href is a valid URL
                } catch (MalformedURLException e) {
                    uri = new File(href).toURI();
                }
            }
            if (!isFile && !isZip) {
                return null;
            }

            // The query carries the options; the URI is rebuilt from href up to its first '?', so
            // File and the archive code see only the path.
            String queryString = uri.getQuery();
            if (queryString != null) {
                uri = URIResolverImpl.toURI(href.substring(0, href.indexOf('?')), base);
            }
            // The factory matches what is sorted later, File objects for directories and ZipEntry
            // objects for archives; the null branch is never taken, because the return above has
            // already ruled out the case where neither flag is set.
            CollectionOptions options = CollectionOptions.parseQuery(
                    queryString,
                    isFile ? new FileComparatorFactory() : isZip ? new ZipEntryComparatorFactory()
                            : null);
            if (isFile) {
                File file = new File(uri);
                if (!file.isDirectory()) {
                    // throw error COL0001: path is not an existing directory
                    String message = XQXMLMessage.Messages.getMessageWithoutPrefix("COL0001",
                            new Object[] { uri.toString() });
                    throw new TransformerException(message);
                }
                return new DirectoryIterator(file, options);
            } else {
                assert isZip;
                return new ZipFileIterator(uri, options);
            }
        } catch (URISyntaxException e) {
            // Syntax errors from any of the toURI calls reach the caller as a
            // TransformerException.
            throw new TransformerException(e);
        }
    }

    /**
     * All files are sorted using the sort key and the natural sort order of that key's type. The following sort keys are supported:
     * <ul>
     * <li>{@code a} : Files are sorted by name</li>
     * <li>{@code t} : Files are sorted by last modified time</li>
     * </ul>
     * By default, files are sorted in ascending order. The following modifiers change the default sort order:
     * <ul>
     * <li>{@code r} : Files are sorted in reverse order.</li>
     * </ul>
     * Only one sort key is permitted, however this may be combined with the reverse modifier. For example, specifying {@code sort=tr} sorts the files
     * by time in reverse order.
     */
    public static class CollectionOptions {
        /**
         * This option provides a Java regular expression to filter the collection. When it is absent, every file matches.
         */
        public String regex = null;
        /**
         * The interpretation of the path for a directory collection may be controlled by the following values.
         * <ul>
         * <li>{@code no} : Subdirectories are not included in the collection.</li>
         * <li>{@code yes} : All files in the subdirectories matching the specified file pattern are included in the collection.</li>
         * </ul>
         */
        public boolean recurse = false;
        /**
         * The sort key used to sort the order of files on the collection.
         */
        public Comparator sortComparator = null;

        /**
         * Instances come only from parseQuery.
         */
        private CollectionOptions() {
        }

        /**
         * Options are ';'-separated key=value tokens, and a token whose '=' is missing, first or
         * last, such as "recurse" or "sort=", is skipped without error. With a null query the
         * defaults stand: no filter, no recursion and no sorting. For select, recurse and
         * xquery-regex, a later token overwrites an earlier one.
         */
        public static CollectionOptions parseQuery(String queryString,
                ComparatorFactory factory) throws TransformerException {
            assert factory != null;
            CollectionOptions options = new CollectionOptions();

            // Kept apart from regex so the glob translation at the end sees the final value
            // whatever the token order; "select=*.xml;xquery-regex=yes" and its reverse both leave
            // the pattern as written.
            boolean xqueryRegex = false;
            if (queryString != null) {
                StringTokenizer st = new StringTokenizer(queryString, ";");
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    int index = token.indexOf('=');
                    if (index <= 0 || index >= token.length() - 1) {
                        continue;
                    }
                    String key = token.substring(0, index);
                    String value = token.substring(index + 1);
                    if (key.equals("select")) {
                        options.regex = value;
                    } else if (key.equals("xquery-regex")) {
                        // Any value other than exactly "yes" turns the option off.
                        xqueryRegex = "yes".equals(value);
                    } else if (key.equals("recurse")) {
                        options.recurse = "yes".equals(value);
                    } else if (key.equals("sort")) {
                        // Each character of the value is a flag and repeats are allowed, so "rr"
                        // still means reverse. An unknown letter raises COL0003 naming that
                        // letter, a and t together raise COL0004, and a value of only "r" sets no
                        // comparator, so the listing order is kept.
                        boolean ascending;
                        boolean nameSort = false;
                        boolean lastModifiedSort = false;
                        boolean reverseOrder = false;
                        int len = value.length();
                        for (int i = 0; i < len; i++) {
                            char c = value.charAt(i);
                            switch (c) {
                                case 'a':
                                    nameSort = true;
                                    break;
                                case 'r':
                                    reverseOrder = true;
                                    break;
                                case 't':
                                    lastModifiedSort = true;
                                    break;
                                default:
                                    String message = XQXMLMessage.Messages.getMessageWithoutPrefix(
                                            "COL0003", new Object[] { Character.toString(c) });
                                    throw new TransformerException(message);
                            }
                        }
                        ascending = !reverseOrder;
                        if (nameSort && lastModifiedSort) {
                            String message = XQXMLMessage.Messages.getMessageWithoutPrefix("COL0004");
                            throw new TransformerException(message);

                        } else if (nameSort) {
                            options.sortComparator = factory.createNameComparator(ascending);
                            assert options.sortComparator != null;
                        } else if (lastModifiedSort) {
                            options.sortComparator = factory
                                    .createLastModifiedComparator(ascending);
                            assert options.sortComparator != null;
                        }
                    } else {
                        // Unknown keys are rejected with COL0002 rather than ignored.
                        String message = XQXMLMessage.Messages.getMessageWithoutPrefix("COL0002",
                                new Object[] { key });
                        throw new TransformerException(message);
                    }

                }
                // Unless xquery-regex=yes, select is read as a glob: '.' is escaped, '*' becomes
                // ".*", every other character is copied, and the result is anchored, so "*.xml"
                // becomes "^.*\.xml$". Characters such as '?' or '[' keep their regex meaning.
                if (!xqueryRegex && options.regex != null) {
                    FastStringBuffer buf = new FastStringBuffer(options.regex.length() + 6);
                    buf.append('^');
                    for (int i = 0; i < options.regex.length(); i++) {
                        char c = options.regex.charAt(i);
                        if (c == '.') {
                            buf.append("\\.");
                        } else if (c == '*') {
                            buf.append(".*");
                        } else {
                            buf.append(c);
                        }
                    }
                    buf.append('$');
                    options.regex = buf.toString();
                }
            }
            return options;
        }
    }

    private static class ZipFileIterator extends AbstractCollectionIterator implements
            ClosableResource {

        /**
         * Open for the iterator's lifetime and released by close; the constructor closes it itself
         * only when it fails.
         */
        protected ZipFile zipFile;
        /**
         * The "jar:<archive>!/" prefix of every returned URI.
         */
        private final String baseUriZipEntry;
        /**
         * Holds URI strings that are all computed in the constructor; _next only walks them.
         */
        private Iterator iterator;

        protected ZipFileIterator(URI uri, CollectionOptions options)
                throws TransformerException {
            super(options);
            assert uri != null;

            try {
                String zipFileName = uri.toString();
                String zipEntryName = null;
                // Text after the first '!' names a directory inside the archive; a leading '/' is
                // dropped, and an empty remainder, as in "file:/a.zip!/", means the archive root.
                int bang = zipFileName.indexOf('!');
                if (bang != -1) {
                    zipEntryName = zipFileName.substring(bang + 1);
                    if (zipEntryName.length() > 0 && zipEntryName.charAt(0) == '/') {
                        zipEntryName = zipEntryName.substring(1);
                    }
                    if (zipEntryName.length() == 0) {
                        zipEntryName = null;
                    }
                    zipFileName = zipFileName.substring(0, bang);
                }
                baseUriZipEntry = "jar:" + zipFileName + "!/";

                JarURLConnection connection = (JarURLConnection) new URL(baseUriZipEntry)
                        .openConnection();
                // do not share a cached JarFile instance
                connection.setUseCaches(false);
                zipFile = connection.getJarFile();

                String zipEntryPath;
                // With no directory entry, the empty prefix lets every name pass startsWith, and
                // the depth check counts slashes from position 0.
                if (zipEntryName == null) {
                    zipEntryPath = "";
                } else {
                    ZipEntry z = zipFile.getEntry(zipEntryName);
                    if (z == null) {
                        // throw error COL0005: no such zip entry
                        String message = XQXMLMessage.Messages.getMessageWithoutPrefix("COL0005",
                                new Object[] { zipEntryName, zipFile.getName() });
                        throw new TransformerException(message);
                    } else if (!z.isDirectory()) {
                        // throw error COL0006: zip entry is not a directory
                        String message = XQXMLMessage.Messages.getMessageWithoutPrefix("COL0006",
                                new Object[] { zipEntryName, zipFile.getName() });
                        throw new TransformerException(message);
                    }
                    // ZipEntry treats a name ending in '/' as a directory, so zipEntryPath ends
                    // with '/' here and its length is the index just past that slash.
                    zipEntryPath = z.getName();
                }
                int zipEntryPathLen = zipEntryPath.length();

                // The pattern is compiled once and the one Matcher is reset for each name; an
                // invalid pattern throws the unchecked PatternSyntaxException from here.
                Matcher matcher = null;
                if (options.regex != null) {
                    Pattern pattern = Pattern.compile(options.regex);
                    matcher = pattern.matcher("");
                }

                // When every file entry qualifies, the per-entry checks below are skipped.
                boolean return_All = options.regex == null // select is
                        // not used
                        && options.recurse // recurse is used
                        && options.sortComparator == null // sort is not
                        // used
                        && uri.toString().indexOf('!') == -1; // uri is not
                // a zip entry

                List entries = new ArrayList();
                Enumeration zipEntryEnum = zipFile.entries();
                while (zipEntryEnum.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) zipEntryEnum.nextElement();
                    // Directory entries are never returned, only file entries.
                    if (entry.isDirectory()) {
                        continue;
                    }
                    if (return_All == false) {
                        String name = entry.getName();
                        boolean underDirectory = name.startsWith(zipEntryPath);
                        if (!underDirectory) {
                            continue;
                        }
                        int lastSlash;
                        // The last slash is needed only for the depth check or to cut out the bare
                        // name; when recursing without a filter neither test reads it, so it is
                        // not computed.
                        if (!options.recurse || matcher != null)
                        {
                            lastSlash = name.lastIndexOf('/');
                        } else {
                            lastSlash = Integer.MIN_VALUE;
                        }
                        // With zipEntryPath "docs/" (length 5), "docs/a.xml" has its last slash at
                        // 4 and is kept, while "docs/sub/b.xml" has it at 8 and is kept only when
                        // recursing. The filter sees only the text after the last slash, here
                        // "b.xml".
                        if ((!options.recurse && lastSlash > zipEntryPathLen)
                                || (matcher != null && !matcher.reset(
                                        name.substring(lastSlash + 1)).matches())) {
                            continue;
                        }
                    }
                    entries.add(entry);
                }

                // Sorting must happen while the list still holds ZipEntry objects, because the
                // comparators cast to ZipEntry; the URI strings replace them only afterwards.
                if (options.sortComparator != null) {
                    Collections.sort(entries, options.sortComparator);
                }

                // make all entries absolute URIs
                for (ListIterator i = entries.listIterator(); i.hasNext();) {
                    // Each entry is replaced in place by its absolute URI, for example
                    // "jar:file:/a.zip!/docs/a.xml".
                    ZipEntry entry = (ZipEntry) i.next();
                    // URIs need to be encoded
                    i.set(baseUriZipEntry + URIResolverImpl.urlPathEncode(entry.getName()));
                }

                // An empty result uses the shared EmptyIterator.
                iterator = (entries.isEmpty() ? (Iterator) EmptyIterator.Instance : entries.iterator());
            } catch (MalformedURLException e) {
                throw new TransformerException(e);
            } catch (IOException e) {
                throw new TransformerException(e);
            } finally {
                // iterator is still null only when the constructor is leaving by an exception, so
                // the archive is closed here; on success it stays open until close.
                if (iterator == null && zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (IOException e) {
                        // the original failure is the one reported
                    }
                    zipFile = null;
                }
            }
        }

        /**
         * Returns null once the list is used up, which AbstractCollectionIterator reads as the
         * end.
         */
        protected Object _next() {
            return iterator.hasNext() ? iterator.next() : null;
        }

        /**
         * zipFile is cleared even when closing fails, so calls after the first do nothing.
         */
        public void close() throws XQueryException {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (java.io.IOException e) {
                    throw new XQueryException(e);
                } finally {
                    zipFile = null;
                }
            }
        }
    }

    /**
     * Builds comparators over ZipEntry items, the type ZipFileIterator sorts.
     */
    private static class ZipEntryComparatorFactory implements ComparatorFactory {

        public Comparator createLastModifiedComparator(boolean ascending) {
            return new ZipEntryLastModifiedComparator(ascending);
        }

        public Comparator createNameComparator(boolean ascending) {
            return new ZipEntryNameComparator(ascending);
        }
    }

    /**
     * Builds comparators over File items, the type DirectoryIterator sorts.
     */
    private static class FileComparatorFactory implements ComparatorFactory {
        public Comparator createLastModifiedComparator(boolean ascending) {
            return new FileLastModifiedComparator(ascending);
        }

        public Comparator createNameComparator(boolean ascending) {
            return new FileNameComparator(ascending);
        }
    }

    /**
     * Walks a directory depth first without building a full list: fileIterator covers the
     * directory being read and the stack keeps the paused iterators of its ancestors.
     */
    private static class DirectoryIterator extends AbstractCollectionIterator {

        private Iterator fileIterator;
        /**
         * Created only when recursing; otherwise it stays null and is never read.
         */
        private UnsynchronizedStack fileIteratorStack;

        public DirectoryIterator(File file, CollectionOptions options) {
            super(options);
            if (options.recurse) {
                fileIteratorStack = new UnsynchronizedStack();
            }
            fileIterator = iterate(file);
        }

        /**
         * Loops until it finds something that is not a directory, or runs out. A subdirectory is
         * entered as soon as it is met, so its files come before the parent's remaining entries;
         * when a listing is used up, the parent's iterator is popped and resumes where it stopped.
         * Without recursion, directories are skipped and the loop ends with the single listing.
         */
        protected Object _next() {
            File file = null;
            do {
                if (fileIterator.hasNext()) {
                    File f = (File) fileIterator.next();
                    if (f.isDirectory()) {
                        if (options.recurse) {
                            fileIteratorStack.push(fileIterator);
                            fileIterator = iterate(f);
                        }
                        continue;
                    }
                    file = f;
                    break;
                } else {
                    if (options.recurse && !fileIteratorStack.empty()) {
                        fileIterator = (Iterator) fileIteratorStack.pop();
                        continue;
                    }
                    break;
                }
            } while (true);
            // null signals that there are no more elements
            return file == null ? null : file.toURI().toString();
        }

        /**
         * Lists one directory each time it is entered, so sorting applies within each directory,
         * not across the whole tree, and subdirectories are sorted together with files.
         */
        private Iterator iterate(File dir) {
            assert dir != null && dir.isDirectory();

            File[] files = null;

            if (options.regex == null) {
                files = dir.listFiles();
            } else {
                FileFilter fileFilter = new RegexFileFilter(options.regex, options.recurse);
                files = dir.listFiles(fileFilter);
            }
            // File.listFiles returns null on an I/O error or when the path is not a directory;
            // that directory then adds nothing instead of failing the walk.
            if (files == null) {
                return EmptyIterator.Instance;
            }
            if (options.sortComparator != null) {
                Arrays.sort(files, options.sortComparator);
            }

            return new ArrayIterator(files);
        }

        /**
         * Applies the pattern to bare file names only; directories pass exactly when recursing, so
         * the walk can descend into them even when their names do not match, and without recursion
         * they are dropped at listing time.
         */
        private static class RegexFileFilter implements FileFilter {
            private final Matcher matcher;
            private final boolean acceptDirectory;

            public RegexFileFilter(String regex, boolean acceptDirectory) {
                assert regex != null;
                matcher = Pattern.compile(regex).matcher("");
                this.acceptDirectory = acceptDirectory;
            }

            public boolean accept(File file) {
                return file.isDirectory() ? acceptDirectory : matcher.reset(file.getName())
                        .matches();
            }
        }
    }

    /**
     * Prepends the converter prefix, '?' included, to each URI from the wrapped iterator.
     */
    private static class ConverterIterator implements Iterator, ClosableResource {
        private final String baseUriConverter;
        private Iterator iter;

        public ConverterIterator(String baseUriConverter, Iterator iter) {
            assert baseUriConverter != null;
            assert iter != null;

            this.baseUriConverter = baseUriConverter;
            this.iter = iter;
        }

        /**
         * Passes close on when the wrapped iterator holds resources, such as an archive, and drops
         * the reference even if that close throws.
         */
        public void close() throws XQueryException {
            if (iter != null) {
                try {
                    if (iter instanceof ClosableResource) {
                        ((ClosableResource) iter).close();
                    }
                } finally {
                    iter = null;
                }
            }
        }

        public boolean hasNext() {
            return iter.hasNext();
        }

        public Object next() {
            return baseUriConverter + (String) iter.next();
        }

        /**
         * The iterators resolve builds end in an AbstractCollectionIterator, whose remove throws
         * UnsupportedOperationException, so this call ends the same way.
         */
        public void remove() {
            iter.remove();
        }
    }

    private static class ZipEntryLastModifiedComparator extends AbstractLastModifiedComparator {

        public ZipEntryLastModifiedComparator(boolean ascending) {
            super(ascending);
        }

        protected long lastModified(Object a) {
            // ZipEntry.getTime returns -1 when no time is recorded, so such entries sort as the
            // oldest.
            return ((ZipEntry) a).getTime();
        }
    }

    private static class ZipEntryNameComparator extends AbstractNameComparator {

        public ZipEntryNameComparator(boolean ascending) {
            super(ascending);
        }

        /**
         * Only the part after the last '/' is compared, so entries from different subdirectories
         * interleave by bare name; with no slash, lastIndexOf gives -1 and the whole name is used.
         */
        protected String getName(Object a) {
            String name = ((ZipEntry) a).getName();
            int i = name.lastIndexOf('/');
            return name.substring(i + 1);
        }
    }

    private static class FileLastModifiedComparator extends AbstractLastModifiedComparator {

        public FileLastModifiedComparator(boolean ascending) {
            super(ascending);
        }

        protected long lastModified(Object a) {
            return ((File) a).lastModified();
        }
    }

    private static class FileNameComparator extends AbstractNameComparator {

        public FileNameComparator(boolean ascending) {
            super(ascending);
        }

        protected String getName(Object a) {
            return ((File) a).getName();
        }
    }

    /**
     * Orders names by String.compareTo, which compares UTF-16 code units and is case-sensitive, so
     * "B.xml" sorts before "a.xml"; descending order swaps the arguments.
     */
    public static abstract class AbstractNameComparator implements Comparator {
        private final boolean ascending;

        public AbstractNameComparator(boolean ascending) {
            this.ascending = ascending;
        }

        public final int compare(Object a, Object b) {
            String nameA = getName(a);
            String nameB = getName(b);
            return ascending ? nameA.compareTo(nameB) : nameB.compareTo(nameA);
        }

        protected abstract String getName(Object a);
    }

    public static abstract class AbstractLastModifiedComparator implements Comparator {
        private final boolean ascending;

        public AbstractLastModifiedComparator(boolean ascending) {
            this.ascending = ascending;
        }

        /**
         * Compares with relational operators instead of subtracting, since a difference of two
         * long times cannot be narrowed to an int without risking a wrong sign; ascending, 100
         * against 200 gives -1.
         */
        public final int compare(Object a, Object b) {
            long mtimeA = lastModified(a);
            long mtimeB = lastModified(b);
            return ascending ? mtimeA == mtimeB ? 0 : mtimeA > mtimeB ? 1 : -1 : mtimeB == mtimeA ? 0
                    : mtimeB > mtimeA ? 1 : -1;
        }

        protected abstract long lastModified(Object a);
    }

    /**
     * Lets parseQuery build the right comparator without knowing whether items are File or
     * ZipEntry objects.
     */
    public interface ComparatorFactory {
        Comparator createLastModifiedComparator(boolean ascending);

        Comparator createNameComparator(boolean ascending);
    }

    /**
     * Subclasses supply _next, returning null at the end, so null can never be an element of a
     * collection.
     */
    public static abstract class AbstractCollectionIterator implements Iterator {

        protected final CollectionOptions options;
        private Object next;

        protected AbstractCollectionIterator(CollectionOptions options) {
            this.options = options;
        }

        protected abstract Object _next();

        /**
         * The fetched item is cached, so repeated hasNext calls do not skip elements; once _next
         * has returned null, each later call asks _next again.
         */
        public final boolean hasNext() {
            if (next == null) {
                next = _next();
            }
            return next != null;
        }

        /**
         * Uses the item cached by hasNext if there is one, else fetches; clearing the cache makes
         * the following call advance, and a null fetch raises NoSuchElementException.
         */
        public final Object next() {
            if (next == null) {
                next = _next();
                if (next == null) {
                    throw new NoSuchElementException();
                }
            }
            Object object = next;
            next = null;
            return object;
        }

        /**
         * Collections are read-only views of a directory or archive.
         */
        public final void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
