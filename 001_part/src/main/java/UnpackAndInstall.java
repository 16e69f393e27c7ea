import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 *  Entry point of the downloaded jar.  Unpacks the jar that contains this
 *  class into a temporary directory, reads XQueryInstaller.jar into memory
 *  through its own class loader, and transfers control to the installer
 *  class found in it.
 */
public class UnpackAndInstall extends Thread
{
    private final static String DOWNLOAD_JAR_NAME = "datadirectxquery.jar";
    private final static String INSTALLER_JAR_NAME = "XQueryInstaller.jar";
    private final static String INSTALLER_CLASS    = "com.ellefen.xquery.xqueryinstaller.Installer";
    private File m_tmpDir;

    private static void log( String s )
        {
        }

    /**
     *  Returns the file for the named entry below base, and fails if the
     *  entry name would place it outside base.
     */
    private static File resolveInside( File base, String name ) throws IOException
        {
        File file = new File( base, name );
        // The trailing separator stops a sibling with a longer name from passing the prefix test,
        // so "/tmp/x.tmpy/a" does not match base "/tmp/x.tmp". Canonical paths also resolve ".."
        // and links before the comparison.
        String basePath = base.getCanonicalPath() + File.separator;
        if( !file.getCanonicalPath().startsWith( basePath ) )
            throw new IOException( "Entry is outside of the target directory: " + name );
        return file;
        }

    private static void deleteTree( File f )
        {
        File[] children = f.listFiles();
        if( children != null )
            for( int i=0; i < children.length; i++ )
                deleteTree( children[i] );
        f.delete();
        }

    public static void main(String args[])
    {
        new UnpackAndInstall().unpack( args );
    }


    void unpack( String[] args )
        {
        try
            {
            // First try to locate the original jar file in which this class
            // is contained
            ZipFile jar = getThisJarFile();

            // Unpack and install that jar
            File tmpDir = createTmpDir();
            File installerJar = unpackJar( jar, tmpDir );
            jar.close();
            launchInstaller( installerJar, tmpDir, args );
            }
        catch( Exception ex )
            {
            System.out.println("An error occurred attempting to unpack the jar you downloaded.");
            System.out.println("You can correct the problem and try again, or");
            System.out.println("you can try to unpack it manually with WinZip or with this command:");
            System.out.println("jar -xf "+ DOWNLOAD_JAR_NAME);
            System.out.println("(use whatever jar name you gave it when you downloaded it.");
            System.out.println("Once you have unpacked it, start the installer with this command:");
            System.out.println("java -jar XQueryInstaller.jar");
            System.out.println("");
            ex.printStackTrace(System.out);
            System.exit(1);
            }
        }

    /**
     *  Returns a handle to the downloaded jar file that contains this class.
     */
    ZipFile getThisJarFile() throws Exception
        {
        URL url = UnpackAndInstall.class.getClassLoader().getResource("UnpackAndInstall.class");
        log( "getThisJarFile: " + url );
        if( url == null )
            throw new Exception( "Class.getClassLoader().getResource(\"UnpackAndInstall.class\") could not find the named resource."  );
        String jarFile = url.toString();
        // The resource URL has the form "jar:file:/a/b.jar!/UnpackAndInstall.class". These two
        // steps reduce it to "file:/a/b.jar".
        if( jarFile.startsWith("jar:") )
            jarFile = jarFile.substring( 4 );
        if( jarFile.indexOf( "!" ) > 0 )
            jarFile = jarFile.substring( 0, jarFile.indexOf("!") );
        String s;
        // The URI constructor rejects unencoded spaces, so a path with a space goes through
        // URL.getPath, which returns the path as written. The URI branch decodes escapes, so
        // "file:/a%20b/x.jar" becomes "/a b/x.jar".
        if( jarFile.indexOf(" ") < 0 ) 
            {
            URI uri = new URI( jarFile );
            s = uri.getSchemeSpecificPart();
            log( "getSchemSpecificPart is: " + s );
            }
        else 
            {
            URL furl = new URL( jarFile );
            s = furl.getPath();
            log( "getPath is: " + s );
            }

        log( "getThisJarFile: " + s );
        return new ZipFile( s );
        }

    /**
     *  Unpacks the named jar into the named directory.
     *  Returns the path to XQueryInstaller.jar.
     */
    File unpackJar( ZipFile jar, File tmpDir ) throws Exception
        {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        File xqueryInstaller = null;
        System.out.println( "Unpacking files, please wait..." );
        // Manifest entries are skipped, whatever their folder or case.
        List exclude = Arrays.asList( new String[]{"manifest.mf"} );
        byte[] buffer = new byte[8192];
        try
            {
            // Unpack the jar into tmpDir, and get a handle to XQueryInstaller.jar
            Enumeration entries = jar.entries();
            while( entries.hasMoreElements() )
                {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String entryName = entry.getName();
                // When there is no '/', lastIndexOf returns -1 and the whole name is used. The
                // lowercase form makes the exclusion match "META-INF/MANIFEST.MF" in any case and
                // folder.
                String lastComp = entryName.substring( entryName.lastIndexOf('/')+1 ).toLowerCase();
                if( exclude.contains(lastComp) )
                    continue;
                File file = resolveInside( tmpDir, entryName );
                log( file.toString() );
                if( entry.isDirectory() )
                    continue;
                file.getParentFile().mkdirs();
                // This compares the full entry name, so only a top-level XQueryInstaller.jar is
                // found.
                if( entryName.equalsIgnoreCase("XQueryInstaller.jar") )
                    xqueryInstaller = file;

                outputStream = new FileOutputStream( file );
                inputStream = jar.getInputStream(entry);

                int read;
                while ((read = inputStream.read(buffer, 0, buffer.length)) > 0) 
                    outputStream.write(buffer, 0, read);
                outputStream.close();    
                inputStream.close();
                }
            // Each entry's streams are already closed inside the loop. Clearing them here keeps
            // the finally block from closing them twice. After an exception mid-loop, the finally
            // block closes whichever pair is still open.
            outputStream = null;
            inputStream = null;
            if( xqueryInstaller == null )
                throw new Exception( "The file " +
                    "\"" + INSTALLER_JAR_NAME + "\" was not found " +
                    "in " + DOWNLOAD_JAR_NAME );
            }
        finally
            {
            try
                {
                if( inputStream != null )
                    inputStream.close();
                if( outputStream != null )
                    outputStream.close();
                }
            catch( Throwable ignore ) {}
            }
        return xqueryInstaller;
        }


    /**
     * Creates a temporary directory which will be deleted when the JVM
     * ends.
     */
    File createTmpDir() throws IOException
        {
        // Delete m_tmpDir if JVM exits normally
        Runtime.getRuntime().addShutdownHook(this);

        File tmp = null;
        try
            {
            // With an empty suffix the name has no ".tmp" ending. The unique file "ddxqinstall123"
            // reserves the name, and the directory becomes "ddxqinstall123.tmp". The placeholder
            // file is deleted afterwards.
            tmp = File.createTempFile( "ddxqinstall", "" );
            m_tmpDir = new File( tmp.getPath() + ".tmp" );
            m_tmpDir.mkdir();
            }
        finally
            {
            if( tmp != null )
                tmp.delete();
            }
        return m_tmpDir;
        }


    /**
     * Executed if JVM exits normally.  Deletes all the temporary
     * files that were unpacked into the temporary directory.
     */
    public void run()
        {
        log( "Starting cleanup" );
        if( m_tmpDir != null )
            {
            try
                {
                // Each child is deleted with everything below it, and File.delete returns false on
                // a non-empty directory, so the directory remains if any child does.
                File[] files = m_tmpDir.listFiles();
                for( int i=0; i < files.length; i++ )
                    deleteTree( files[i] );
                m_tmpDir.delete();
                }
            catch( Exception ignore ) {}
            }
        }

    /**
     * Loads the installer class from within the named jar file,
     * and transfers control to it.
     *
     * @throws Exception if the Installer class cannot be found, or it
     *  cannot be instantiated, or an other reflection related exception
     *  occurs.
     */
    void launchInstaller( File xqueryInstaller, File tmpDir, String[] args ) throws Exception
        {
        LoadAtOnce loader = new LoadAtOnce( xqueryInstaller, tmpDir );
        // Passing true runs the installer's static initializers while it loads through this
        // loader.
        Class installer = Class.forName( INSTALLER_CLASS, true, loader );
        
        // The installer must provide public constructors taking (File) and (File, String[]). Which
        // one is used depends only on whether arguments were given.
        if( args.length == 0 )
            {
            // No arguments: only the temporary directory is passed
            Constructor ctor =
                installer.getConstructor( new Class[]{ File.class } );
            ctor.newInstance( new Object[]{tmpDir} );
            log( "Started installer" );
            }
        else
            {
            // Pass the command-line arguments on to the installer
            Constructor ctor =
                installer.getConstructor( new Class[]{ File.class, String[].class } );
            // args occupies a single slot of the Object[], so it reaches the constructor as one
            // String[] argument.
            ctor.newInstance( new Object[]{ tmpDir, args } );
            }
        }

    /**
     *  Implements a class loader that reads all the resources
     *  from a jar file, and stores them in a map.  findClass()
     *  defines classes directly from the stored bytes.  .gif
     *  images are written to the temporary directory and served
     *  as URLs through findResource().
     */
    public static class LoadAtOnce extends URLClassLoader
    {
        private HashMap m_map = new HashMap();

        public LoadAtOnce( File xqueryInstaller, File tmpDir ) throws Exception
            {
            // With no URLs, classes not found by the parent loader come only from m_map through
            // findClass.
            super( new URL[]{} );
            log( "LoadAtOnce(" + xqueryInstaller.toString() + "," + tmpDir.toString() );
            ZipFile jar = null;
            try
                {
                jar = new ZipFile( xqueryInstaller );
                Enumeration entries = jar.entries();
                while( entries.hasMoreElements() )
                    {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    if( entry.isDirectory() )
                        log( "Skipping: " + entry.getName() );
                    else
                        {
                        byte[] data = readEntry( jar, entry );
                        // Images are written under their base name only, while the map keeps the
                        // full entry name as key. Two .gif entries with the same base name
                        // therefore share one file.
                        if( entry.getName().endsWith(".gif") )
                            {
                            String imgName = entry.getName();
                            imgName = imgName.substring( imgName.lastIndexOf("/")+1 );
                            OutputStream dest = null;
                            try
                                {
                                File f = resolveInside( tmpDir, imgName );
                                f.deleteOnExit();
                                dest = new FileOutputStream( f );
                                dest.write( data, 0, data.length );
                                m_map.put( entry.getName(), f.toURI().toURL() );
                                log("m_map.put 1 " + entry.getName());
                                }
                            finally
                                {
                                if( dest != null )
                                    dest.close();
                                }
                            }
                        else
                            {
                            m_map.put( entry.getName(), data );
                            log("m_map.put 2 " + entry.getName());
                            }
                        }
                    }
                }
            finally {
                if (jar != null) {
                    jar.close();
                }
            }
            }


        /**
         * Resources are served from the bytes held in memory, and names missing from the map yield
         * null.
         */
        public InputStream getResourceAsStream(String name)
        {
            log( "getResourceAsStream " + name );
            Object obj = m_map.get( name );
            if( obj instanceof URL )
                return super.getResourceAsStream( name );
            byte[] data = (byte[]) obj;
            if( data == null )
                {
                log( "not found" );
                return null;
                }
            else
                return new ByteArrayInputStream( data );
        }


        /**
         * Only .gif entries are stored as URLs, so every other name yields null here.
         */
        public URL findResource( String name )
            {
            log( "findResource " + name );
            Object obj = m_map.get( name );
            if( obj instanceof URL )
                return (URL) obj;
            else
                return null;
            }

        public Class findClass( String name ) throws ClassNotFoundException
            {
            log( "findClass name " + name );
            // "a.b.C" maps to "a/b/C.class" and "a.B$C" to "a/B$C.class", matching the entry names
            // stored in m_map.
            String resName = name.replace( '.', '/' );
            resName = resName + ".class";
            byte[] data = (byte[]) m_map.get( resName );
            if( data != null )
                {
                Class c = defineClass( name, data, 0, data.length );
                resolveClass( c );
                return c;
                }
            else
                {
                log("Throwing ClassNotFoundException");
                throw new ClassNotFoundException(name);
                }
            }


        /**
         *  Reads all the data in a zip entry and returns it as a byte array.
         */
        private byte[] readEntry( ZipFile zip, ZipEntry entry ) throws IOException
            {
            // The buffer doubles whenever it fills, so the next read always has room. For a
            // 70000-byte entry it grows 30000 -> 60000 -> 120000, and the result is trimmed to
            // 70000 bytes.
            byte[] buf = new byte[30000];
            InputStream in = zip.getInputStream( entry );
            int bytesRead = 0;
            int offset = 0;
            while( (bytesRead=in.read(buf, offset, (buf.length - offset) )) > 0 )
                {
                offset += bytesRead;
                if( offset == buf.length )
                    {
                    byte[] tmp = buf;
                    buf = new byte[tmp.length*2];
                    System.arraycopy( tmp, 0, buf, 0, tmp.length );
                    }
                }
            byte[] retBuf = new byte[offset];
            System.arraycopy( buf, 0, retBuf, 0, offset );
            return retBuf;
            }
        }
    }
