package com.ixledex.io;

import com.ixledex.io.log.Log;
import com.ixledex.util.Array;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Provides knowledge about supported protocols to open a stream from different sources.
 * 
 * Protocols can be registered and unregistered in the current running system to provide
 * to the engine the ability to deal with different sources species.
 * 
 */
public final class Protocols {

	/**
	 * Accepts every path. A path starting with '/' is first looked up as a classpath resource and
	 * otherwise read from the local file system.
	 */
	final static class ClasspathAndFileProtocol implements Protocol {
		
		private ClasspathAndFileProtocol(){ }
		
		/**
		 * The path must be non-empty: charAt(0) throws StringIndexOutOfBoundsException on "".
		 */
		private static boolean isAbsolutePath(String path){
			return path.charAt(0)=='/';
		}
		
		@Override public final String getExpectedName(String path) { return new Stream(path).getName(); }

		@Override public final boolean isCompatible(String path){ return true; }
		
		@Override public final OutputStream openOut(String path) throws IOException {
			// An absolute path that resolves to a classpath resource is refused for writing. Any
			// other "/..." path is written as a plain file.
			if(isAbsolutePath(path) && ParserUtils.getResource(path)!=null) throw notSupported(path);
			File file = new File(path);
			File dir = file.getParentFile();
			// Missing parent directories are created so FileOutputStream can open the file.
			// getParentFile is null for a bare name such as "a.txt". A failed mkdirs surfaces as
			// the FileOutputStream exception.
			if(dir!=null) dir.mkdirs();
			return new FileOutputStream(file);
		}

		@Override public final ProtocolStream openStream(String path, boolean raw) throws IOException {
			if(isAbsolutePath(path)){
				URL url = ParserUtils.getResource(path);
				if(url!=null) return urlToStream(url,raw);
			}
			File file = new File(path);
			// For a missing file, length and lastModified both return 0, and the FileInputStream
			// constructor below then throws FileNotFoundException.
			long size = file.length();
			long timeStamp = file.lastModified();
			return new ProtocolStream(new FileInputStream(file), size, timeStamp, file.getName());
		}

		@Override public final URL openURL(String path, boolean raw) throws IOException {
			URL url = null;
			if(isAbsolutePath(path)) url = ParserUtils.getResource(path);
			// The file fallback turns a relative path into an absolute file: URL resolved against
			// the working directory.
			return url!=null ? url : new File(path).toURI().toURL();
		}
		
	}
	
	/**
	 * Holds what a protocol opened. Whoever receives it reads and closes is.
	 */
	public static class ProtocolStream {

		/** The stream opened */
		public final InputStream is;
		
		/** The size of the stream when available otherwise -1*/
		public final long size;
		
		/** The time stamp for the last modification done to the stream, 0 if unknown */
		public final long timeStamp;
		
		/** The file name of this stream */
		public final String name;

		public ProtocolStream(InputStream is, long size, long timeStamp, String name) {
			this.is = is;
			this.size = size;
			this.timeStamp = timeStamp;
			this.name = name;
		}

	}

	/** A {@link Protocol} with generic implementation for only {@link #isCompatible(String)}, {@link #openStream(String, boolean)} and {@link #openURL(String, boolean)}
	 * functionalities. */
	static final class PrefixProtocol implements Protocol {
		
		private String prefix;
		
		PrefixProtocol(String prefix) { this.prefix = prefix; }
		
		@Override public final String getExpectedName(String path) { return new Stream(path).getName(); }

		@Override public final boolean isCompatible(String path){ return path.startsWith(prefix); }
		
		@Override public final OutputStream openOut(String path) throws IOException { throw notSupported(path); }

		@Override public final ProtocolStream openStream(String path, boolean raw) throws IOException {
			// Size and time stamp come from the URL connection, and the name is always null.
			return urlToStream(openURL(path, raw), raw);
		}

		@Override public final URL openURL(String path, boolean raw) throws IOException { return new URL(path); }
		
	}
	
	/** A {@link Protocol} with basic implementation for all the needed functionalities */
	static final class JarZipProtocol implements Protocol {
		
		private String prefix;
		
		JarZipProtocol(String prefix) { this.prefix = prefix; }
		
		@Override public final String getExpectedName(String path) { return new Stream(path).getName(); }

		@Override public final boolean isCompatible(String path){
			// Parsing splits on the last "!/", so the separator only has to appear somewhere after
			// the prefix.
			return path.startsWith(prefix) && path.contains(JARZIP_PROTOCOL_SPEARATOR);
		}
		
		@Override public final OutputStream openOut(String path) throws IOException {
			// Example: "zip:data/a.zip!/dir/x.txt" gives pathZip "data/a.zip" and pathEntry
			// "dir/x.txt". The +2 skips the two separator characters.
			int zipEnd = path.lastIndexOf(JARZIP_PROTOCOL_SPEARATOR);
			String pathZip = path.substring(prefix.length(), zipEnd);
			String pathEntry = path.substring(zipEnd+2);
			
			Stream zipFile = new Stream(pathZip);

			// an existing archive is copied to a temporary file so its entries can be rewritten
			File temp = null;
			// This copy must happen before zipFile.openOut() below, which rewrites the archive. If
			// the copy fails, the error is thrown and the archive is left untouched.
			if(zipFile.exists()){
				temp = ParserUtils.createTempFile("extract_for_append",".zip");
				try{
					zipFile.copyTo(temp, true);
				}catch (Throwable e) {
					Log.printStack(e);
					temp.delete();
					throw ParserUtils.toIOException(e);
				}
			}

			//Prepare Zip for write
			ZipOutputStream zos = new ZipOutputStream(zipFile.openOut());
			// Level 9 is maximum Deflater compression.
			zos.setLevel(9);

			//Copy of previous entry if it exists
			if(temp!=null){
				ZipInputStream zis = new ZipInputStream(new FileInputStream(temp));
				try {
					ZipEntry nxt;
					while( (nxt = zis.getNextEntry())!=null ){
						//Adds old entry; an entry with the same name is replaced by the new one
						if( !nxt.getName().equals(pathEntry) ){
							// A fresh entry with only the name is written, so the old entry's
							// sizes, CRC and method are not reused and are recomputed for the
							// recompressed data.
							zos.putNextEntry( new ZipEntry(nxt.getName()) );
							Stream.copy( zis, zos );
						}
					}
				} catch (Exception e) {
					// A read error fails the call: the rewritten archive is closed and replaced by
					// the original from the temporary copy, and the error is thrown.
					Log.printStack(e);
					zos.close();
					new Stream(temp.getPath()).copyTo(zipFile);
					throw ParserUtils.toIOException(e);
				}finally{
					zis.close();
					temp.delete();
				}
			}

			//Prepares a new entry for content
			zos.putNextEntry(new ZipEntry(pathEntry));
			// The caller writes the entry's content into this stream. Closing it finishes the
			// archive.
			return zos;

		}

		@Override public final ProtocolStream openStream(String path, boolean raw) throws IOException {
			//jar:relative/file/to/myStuff.jar!/dir1/dir2/dir3/fileUrlKey.extension
			int zipEnd = path.lastIndexOf("!/");
			// Same split as openOut. isCompatible guarantees "!/" is present, so zipEnd is not -1.
			String pathZip = path.substring(prefix.length(), zipEnd);
			String pathEntry = path.substring(zipEnd+2);

			Stream zipFile = new Stream(pathZip);
			zipFile.removeCacheStreamCallback();
			long size, timeStamp;
			ZipInputStream zipInput;
			try{				
				InputStream zipStream = zipFile.open();
				timeStamp = zipFile.getInputStreamTimeStamp();
				size = zipFile.getInputStreamSize();
				zipInput = new ZipInputStream(zipStream);
			} catch (Throwable e) {
				zipFile.close();
				throw ParserUtils.toIOException(e);
			}

			// try to find suitable zip entry
			ZipEntry entry;
			// Entries are scanned in archive order. On a match the ZipInputStream is positioned on
			// that entry, so reads return only its data.
			while(true){
				if( (entry = zipInput.getNextEntry())==null ){
					zipInput.close();
					throw new IOException("File not found ["+pathEntry+"] from jar ["+pathZip+"]");
				}
				if(entry.getName().equals(pathEntry)){
					// The reported size is the entry's compressed size, -1 when the local header
					// does not carry it. The entry time replaces the archive time only when it is
					// known (> 0).
					size = entry.getCompressedSize();
					long entryTime = entry.getTime();
					if(entryTime>0) timeStamp = entryTime;
					break;
				}
			}

			// The name is the full entry path, e.g. "dir/x.txt".
			return new ProtocolStream(zipInput, size, timeStamp, pathEntry);
		}

		@Override public final URL openURL(String path, boolean raw) throws IOException { throw new IOException(openUrlNotSupported); }
		
	}
	
	final static class GzProtocol implements Protocol {
		
		private GzProtocol(){ }
		
		@Override public final String getExpectedName(String path) {
			if(path.toLowerCase().startsWith(GZ_PROTOCOL)) path = path.substring(GZ_PROTOCOL.length());
			if(path.toLowerCase().endsWith(GZ_EXT))
				path = path.substring(0, path.length() - GZ_EXT.length());
			return new Stream(path).getExpectedName();
		}

		@Override public final boolean isCompatible(String path) { return path.startsWith(GZ_PROTOCOL); }

		@Override public final OutputStream openOut(String path) throws IOException {
			String innerPath = path.substring(GZ_PROTOCOL.length());
			// The inner path is opened as its own Stream, so the compressed bytes go wherever that
			// path points.
			return new GZIPOutputStream(new Stream(innerPath).openOut());
		}

		@Override public final ProtocolStream openStream(String path, boolean raw) throws IOException {
			String innerPath = path.substring(GZ_PROTOCOL.length());
			Stream ins = new Stream(innerPath);
			ins.removeCacheStreamCallback();
			InputStream is;
			try{
				is = ins.open(raw);
				// Time stamp, size and name are read from the inner stream after opening it. The
				// size is therefore that of the compressed data.
				long timeStamp = ins.getInputStreamTimeStamp();
				long size = ins.getInputStreamSize();
				String name = ins.getInputStreamName();
				// ".gz" is dropped from the name even when raw is true, e.g. "mesh.obj.gz" becomes
				// "mesh.obj".
				if(name!=null && name.toLowerCase().endsWith(GZ_EXT)) name = name.substring(0, name.length() - GZ_EXT.length());
				is = raw ? is : new GZIPInputStream(is);
				return new ProtocolStream(is, size, timeStamp, name);
			}catch (IOException e) {
				// The inner stream is closed before the IOException is rethrown.
				ins.close();
				throw e;
			}
		}

		@Override public final URL openURL(String path, boolean raw) throws IOException { throw new IOException(openUrlNotSupported); }
		
	}
	
	final static class LzmaProtocol implements Protocol {
		
		private LzmaProtocol(){ }
		
		@Override public final String getExpectedName(String path) {
			if(path.toLowerCase().startsWith(LZMA_PROTOCOL)) path = path.substring(LZMA_PROTOCOL.length());

			if(path.toLowerCase().endsWith(LZMA_EXT)) path = path.substring(0, path.length()-LZMA_EXT.length());

			return new Stream(path).getExpectedName();
		}

		@Override public final boolean isCompatible(String path) { return path.startsWith(LZMA_PROTOCOL); }

		@Override public final OutputStream openOut(String path) throws IOException {
			String innerPath = path.substring(LZMA_PROTOCOL.length());
			try {
				// The LZMA encoder is loaded by reflection, so the class is only needed when this
				// protocol writes. If it is absent, the error arrives as an IOException. Reading
				// uses a different class, LZMA.LzmaInputStream.
				return (OutputStream)Class.forName("net.contrapunctus.lzma.LzmaOutputStream")
						.getDeclaredConstructor(OutputStream.class).newInstance(new Stream(innerPath).openOut());
			}catch (Throwable e) { throw ParserUtils.toIOException(e); }
		}

		@Override public final ProtocolStream openStream(String path, boolean raw) throws IOException {
			String innerPath = path.substring(LZMA_PROTOCOL.length());
			Stream ins = new Stream(innerPath);
			ins.removeCacheStreamCallback();
			try {
				// The decoder constructor is resolved before the inner stream is opened, so a
				// missing class fails without opening anything. Even raw reads need the class.
				Constructor<?> lzmaReadConstr = Class.forName("LZMA.LzmaInputStream")
						.getDeclaredConstructor(InputStream.class);
				InputStream is = ins.open(raw);
				long timeStamp = ins.getInputStreamTimeStamp();
				long size = ins.getInputStreamSize();
				String name = ins.getInputStreamName();
				if(name!=null && name.toLowerCase().endsWith(LZMA_EXT)) name = name.substring(0, name.length() - LZMA_EXT.length());
				is = raw ? is : (InputStream)lzmaReadConstr.newInstance(is);
				return new ProtocolStream(is, size, timeStamp, name);
			}catch(Throwable e){
				ins.close();
				throw ParserUtils.toIOException(e);
			}
		}

		@Override public final URL openURL(String path, boolean raw) throws IOException { throw new IOException(openUrlNotSupported); }
		
	}
	
	/** Interface to define how to read the different streams given a specified path. */
	public interface Protocol {

		/** Get the restulting expected file name when the {@link #openStream(String, boolean)} is used. */
		public String getExpectedName(final String path);
		
		/** Check if this protocol can open a stream with the given path */
		public boolean isCompatible(final String path);

		/** Open a stream to write inside the given url.
		 * @throws IOException The path is not valid or not supported*/
		public OutputStream openOut(final String path) throws IOException;

		/** Open the {@link ProtocolStream} specified by the given path
		 * @param raw If required if the stream should be en/decoded or not
		 * @throws IOException The path is not valid or not supported*/
		public ProtocolStream openStream(String path, boolean raw) throws IOException;

		/** Open the URL specified by the given path
		 * @param raw If required if the stream should be en/decoded or not
		 * @throws IOException The path is not valid or not supported*/
		public URL openURL(final String path, boolean raw) throws IOException;

	}
	
	public static final String JAR_PROTOCOL = "jar:";
	public static final String FILE_PROTOCOL = "file:";
	public static final String FTP_PROTOCOL = "ftp://";
	public static final String GZ_PROTOCOL = "gz:";
	public static final String HTTP_PROTOCOL = "http://";
	public static final String HTTPS_PROTOCOL = "https://";
	public static final String JARZIP_PROTOCOL_SPEARATOR = "!/";
	public static final String LZMA_PROTOCOL = "lzma:";
	public static final String ZIP_PROTOCOL = "zip:";
	protected static final String GZ_EXT = ".gz";
	protected static final String openUrlNotSupported = "openURL not available";
	protected static final String LZMA_EXT = ".lzma";

	protected final static IOException notSupported(String path){ return new IOException("Not supported: " + path); }

	/**
	 * The name is always null here. Size is -1 when the length is unknown, including lengths above
	 * Integer.MAX_VALUE. Time is 0 when unknown.
	 */
	protected final static ProtocolStream urlToStream(URL url, boolean raw) throws IOException {
		URLConnection con = url.openConnection();
		// The request method has to be set before the header accessors below connect. With HEAD
		// only headers are fetched, so the returned stream carries no body.
		if(raw && con instanceof HttpURLConnection)
			((HttpURLConnection)con).setRequestMethod("HEAD");
		long size = con.getContentLength();
		// wrong bug in java 7 for reading last modified:  java.lang.NullPointerException in sun.net.www.protocol.http.HttpURLConnection
		long time = 0;
		try{
			time = con.getLastModified();
		}catch(NullPointerException e){
			Log.println("Java 7 Update 25 bug detected ["+e+"]");
		}
		InputStream is = con.getInputStream();
		return new ProtocolStream(is, size, time, null);
	}

	/** Accessor to the current instance of the class. Null if no instance have been registered. */
	private static volatile Protocols instance;

	/** The list of the currently registered protocols in order of rank. Higher the rank first the tested . */
	protected final Array<Protocol> protocols;

	private Protocols(){
		protocols = new Array<Protocol>();
	}

	/** Creates and register a new instance of {@link Protocols} for the current runtime */
	private final synchronized static void createInstance(){
		// Locked double check: only the first caller builds the instance.
		if(instance==null){
			Protocols created = new Protocols();
			created.registerAllProtocols();
			// published only once fully registered
			instance = created;
		}
	}
	
	/** Get the instance of the protocols for the current running system */
	public final static Protocols get(){
		// Lock-free fast path. The volatile field guarantees a non-null read sees a fully
		// registered instance.
		if(instance==null) createInstance();
		return instance;
	}

	/** Register the given protocol on top of other registered protocols. */
	public final void register(Protocol protocol){
		// the protocols are sorted by rank. The treatment should be done in reverse order
		// first inserted means should be computed latest
		int size = protocols.size(), insertIndex = size;

		// Check to keep ClasspathAndFileProtocol as latest
		if(size>0 && !(protocol instanceof ClasspathAndFileProtocol) && protocols.get(insertIndex -1) instanceof ClasspathAndFileProtocol)
			insertIndex -= 1;

		// Example: with [file, http, classpath], insertIndex is 2, giving [file, http, new,
		// classpath].
		protocols.add(insertIndex, protocol);
	}

	/// Register All ///

	public final void registerAllProtocols(){
		// The classpath-and-file protocol goes last because it is compatible with every path. The
		// other registrations append in this order.
		registerFileProtocol();
		registerHttpProtocol();
		registerHttpsProtocol();
		registerFtpProtocol();
		registerJarProtocol();
		registerZipProtocol();
		registerGzProtocol();
		registerLzmaProtocol();
		registerClasspathAndFileSystemProtocol();
	}

	/// Register ///

	/** Register a protocol handling classpath resources for absolute paths and the local file system for any other path.
	 * It accepts every path, so it is kept as the last registered protocol. */
	public final void registerClasspathAndFileSystemProtocol() {
		// Appended directly rather than through register, so it stays at the end.
		protocols.add(new ClasspathAndFileProtocol());
	}

	/** Register a protocol handling file: urls ({@link URL}). */
	public final void registerFileProtocol() { protocols.add(new PrefixProtocol(FILE_PROTOCOL)); }

	/** Register a remote system protocol handling using ftp ({@link URL}). This will let the {@link Stream#open()}
	 * or the other route methods to create streams from the supported remote system source. The url scheme is like :
	 * ftp://relative/or/absolute/file/to/myStuff.jar */
	public final void registerFtpProtocol() { protocols.add(new PrefixProtocol(FTP_PROTOCOL)); }

	/** Register a remote system protocol handling using gzip compression. This will let the {@link Stream#open()}
	 * or the other route methods to create streams from the supported archive sources. The url scheme must be like
	 * gz:https://relative/or/absolute/file/to/myStuff.jar */
	public final void registerGzProtocol() { protocols.add(new GzProtocol()); }

	/** Register a remote system protocol handling using hypertext ({@link URL}). This will let the {@link Stream#open()}
	 * or the other route methods to create streams from the supported remote system source. The url scheme is like :
	 * http://relative/or/absolute/file/to/myStuff.jar */
	public final void registerHttpProtocol() { protocols.add(new PrefixProtocol(HTTP_PROTOCOL)); }

	/** Register a remote system protocol handling using secure hypertext ({@link URL}). This will let the {@link Stream#open()}
	 *  or the other route methods to create streams from the supported remote system source. The url scheme is like :
	 * https://relative/or/absolute/file/to/myStuff.jar */
	public final void registerHttpsProtocol() { protocols.add(new PrefixProtocol(HTTPS_PROTOCOL)); }

	/** Register a protocol handling jar archive entries. This will let the {@link Stream#open()}
	 * or the other route methods to create streams from the supported compressed jar archive sources. The url scheme
	 * must be like : jar:relative/or/absolute/file/to/myStuff.jar!/dir1/dir2/dir3/fileNameKey.extension */
	public final void registerJarProtocol() { protocols.add(new JarZipProtocol(JAR_PROTOCOL)); }

	/** Register a remote system protocol handling using lzma compression. This will let the {@link Stream#open()}
	 * or the other route methods to create streams from the supported archive sources. The url scheme must be like
	 * lzma:https://relative/or/absolute/file/to/myStuff.jar */
	public final void registerLzmaProtocol() { protocols.add(new LzmaProtocol()); }

	/** Register a protocol handling zip archive entries. This will let the {@link Stream#open()}
	 * or the other route methods to create streams from the supported compressed zip archive sources. The url scheme
	 * must be like : zip:relative/or/absolute/file/to/myStuff.zip!/dir1/dir2/dir3/fileNameKey.extension */
	public final void registerZipProtocol() { protocols.add(new JarZipProtocol(ZIP_PROTOCOL)); }

	///// Unregistration //////

	/** Unregister the given protocol from the current instance.
	 * @return true if the given protocol has been unregistered otherwise false (note that a protocol unregistered more than once will associate true to the first)*/
	public final boolean unregister(Protocol protocol) { return protocols.remove(protocol); }

	/** Erase the list of the registered protocols. */
	public final void unregisterAllProtocols() { protocols.clear();	}

}
