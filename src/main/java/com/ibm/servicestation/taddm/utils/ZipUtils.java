package com.ibm.servicestation.taddm.utils;

import com.ibm.servicestation.logging.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
   private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
   
   /**
    * The gzip magic bytes read as a little-endian unsigned short, the order readUShort produces.
    */
   public final static int GZIP_MAGIC = 0x8b1f;
   
   static final long serialVersionUID = 10000L;

   public ZipUtils() {
   }

   /**
    * byteArrayToString. 
    * @param array:  a gzipped byte[] product from stringToByteArray(s)
    * @return the original String if the input byte[] was correct; a new String 
    *         made from the byte[] if the input byte[] was something else or 
    *         could not be read, or an empty String if there's no input.
    *         This is a fail-safe.
    */
   public static String byteArrayToString(byte[] array) {
      if (array == null) {
         return "";                          /* return empty String */
      }
      GZIPInputStream gs = null;
      DataInputStream ds = null;

      try {
         gs = new GZIPInputStream(new ByteArrayInputStream(array));
         ds = new DataInputStream(gs);

         // Expects the layout written by stringToByteArray: a 4-byte big-endian length, then that
         // many bytes. A bad or negative length, or truncated data, fails. Bytes are decoded in
         // the platform default charset.
         byte[] buf = new byte[ds.readInt()];
         ds.readFully(buf);
         return new String(buf);
      } catch (IOException ioe) {
         logger.error("Problem zipping file: " + ioe.toString());
         // The fail-safe treats input that is not gzipped, or is malformed, as plain text; array
         // cannot be null at this point.
         return (array != null) ? new String(array) : "" ;
      } finally {
         try {
            if (ds != null) {
               ds.close();
            }
            if (gs != null) {
               gs.close();
            }
         } catch (IOException e) {
            logger.error("Can't close stream(s) in ZipUtils.byteArrayToString(ba): "+e.toString());
         }
      }
   }

   /**
    * compress. 
    * @param buffer:  the bytes to compress; must not be null
    * @return the given input byte array but zipped
    * @throws IOException
    **/
   public static byte[] compress(byte[] buffer) throws IOException {
      ByteArrayOutputStream bs = new ByteArrayOutputStream();

      GZIPOutputStream zos = new GZIPOutputStream(bs);

      int cnt = buffer.length;

      // close() writes the gzip trailer; reading bs before closing would give a truncated stream.
      zos.write(buffer, 0, cnt);
      zos.close();

      return bs.toByteArray();
   }

   public static void compressFile(String inputFilename, String outputFilename) throws IOException {
      if (inputFilename == null || "".equals(inputFilename)) {
         throw new IOException("ZipUtils.compressFile was given no input filename.");
      }
      if ((outputFilename == null) || "".equals(outputFilename)) {
         throw new IOException("ZipUtils.compressFile was given no output filename.");
      }
      File out = new File(outputFilename);
      // A bare file name has no parent, so create_dir throws and the output path must include a
      // directory.
      create_dir(out.getParent());
      
      doCompress(inputFilename, outputFilename);
   }

   private static void create_dir(String pathname) throws IOException {
      if ((pathname == null) || "".equals(pathname)) {
         throw new IOException("ZipUtils.create_dir: parent directory pathname is null");
      }
      File pathFile = new File(pathname);
      if (pathFile.isDirectory())
         return;
      logger.debug("Creating temp directory " + pathname + " in ZipUtils.create_dir");
      if (!pathFile.mkdirs()) {
         throw new IOException("ZipUtils.create_dir: Cannot create directory " + pathname + " for output file.");
      }
   }

   /**
    * Create a zip archive from a list of files
    * 
    * @param archive A File object representing the
    *                zip archive to be created
    * @param files An array containing a list of
    *              files to be added to the zip archive
    * @exception IOException passed on from createArchive(File, Iterator<File>),
    *              and thrown for other internal exceptional situations 
    */
   public static void createArchive(File archive, final File[] files) throws IOException {
      /** files[index++] will be file index, up to files.length */
      createArchive(archive, new Iterator<File>() {
         int index;
         
         @Override
         public boolean hasNext() { return index < files.length; }
         
         @Override
         public File next() {
            if (!hasNext()) throw new NoSuchElementException();
            
            return files[index++];
         }
         
         @Override
         public void remove() {
            // no-op
         }
      });
   }
   
   /**
    * Create a zip archive from a list of files
    * 
    * @param archive A File object representing the
    *                zip archive to be created
    * @param files A List containing the files to be added
    *              to the zip archive
    * @exception IOException passed on from createArchive(File, Iterator<File>),
    *              and thrown for other internal exceptional situations 
    */
   public static void createArchive(File archive, List<File> files) throws IOException {
      createArchive(archive, files.iterator());
   }
      
   /** 
    * 
    * @param archive A File object representing the
    *                zip archive to be created
    * @param files An Iterator<File> containing a list of
    *              files to be added to the zip archive
    * 
    * @exception FileNotFoundException if the archive cannot be created
    * @exception IOException if a File from Iterator, or the archive, cannot be read
    */
   private static void createArchive(File archive, Iterator<File> files) throws IOException {
      ZipOutputStream out = null;
      byte[] buf = new byte[8192];

      try {
         out = new ZipOutputStream(new FileOutputStream(archive));

         while(files.hasNext()) {
            File file = files.next();
            FileInputStream in = new FileInputStream(file);
            // Entries use only the base name, so two files with the same name in different
            // directories make putNextEntry throw a duplicate entry ZipException.
            out.putNextEntry(new ZipEntry(file.getName()));
            int len;
            while((len = in.read(buf)) > 0) {
               out.write(buf, 0, len);
            }
            out.closeEntry();
            // If reading throws, this input stream is never closed; only the archive stream is
            // closed in finally.
            in.close();
         }
         out.close();
      } finally {
         if (out != null) {
            // Only after an earlier failure: a failure closing the archive here is swallowed, so
            // that the earlier one is reported.
            try { out.close(); } catch(IOException e) {}
         }
      }
   }

   private static void doCompress(String inputfile, String zipfile) throws IOException {
      BufferedInputStream bis = null;
      GZIPOutputStream zos = null;
      if (inputfile == null) {
         return;
      }

      try {
         logger.debug("Compressing " + inputfile + " to " + zipfile);
         bis = new BufferedInputStream(new FileInputStream(inputfile));
         zos = new GZIPOutputStream(new FileOutputStream(new File(zipfile)));

         int buffersize = 10240;
         byte[] buffer = new byte[buffersize];
         int cnt;
         // read returns -1 at end of file; a zero-length read does not happen for a non-empty
         // buffer on a file stream.
         while ((cnt = bis.read(buffer)) > 0) {
            zos.write(buffer, 0, cnt);
         }
      } finally {
         if (bis != null) {
            // If closing the input throws, the gzip stream is left unclosed and its trailer is
            // never written.
            bis.close();
         }
         if (zos != null) {
            zos.close();
         }
      }
   }
   
   
   public static boolean isGZipFile(File file) throws IOException {
      FileInputStream fis = new FileInputStream(file);
      try {
         // An empty or one-byte file throws EOFException rather than returning false.
         if (ZipUtils.readUShort(fis) != ZipUtils.GZIP_MAGIC) {
            return false;
         } else {
            return true;
         }
      } finally {
         if (fis != null) {
            fis.close();
         }
      }
   }
   
   private static int readUByte(InputStream in) throws IOException {
      int b = in.read();
      if (b == -1)
         throw new EOFException();
      return b;
   }

   private static int readUShort(InputStream in) throws IOException {
      int b = readUByte(in);
      // The second byte read becomes the high byte. For example, bytes 1f 8b give 0x8b1f.
      return (readUByte(in) << 8) | b;
   }
   
   
   /**
    * stringToByteArray. Write the length and the bytes of the string into a
    * gzipped byte array.
    * @param string: the string to convert; must not be null
    * @return the gzipped bytes, or null if the input string is empty or an
    * I/O problem occurs. This method is the mirror of byteArrayToString.
    */
   public static byte[] stringToByteArray(String string) {
      // Uses the platform default charset and writes the length prefix that byteArrayToString
      // requires.
      return stringToByteArray(string, null, true);
   }
   private static byte[] stringToByteArray(String string, String charsetName, boolean writeLen) {
           
      // Empty strings give null, which byteArrayToString turns back into "". A null string throws
      // NullPointerException here.
      if (string.length() == 0) {
         return null;
      }
      ByteArrayOutputStream bs = null;
      GZIPOutputStream gs = null;
      DataOutputStream ds = null;
      try {
         bs = new ByteArrayOutputStream();
         gs = new GZIPOutputStream(bs);
         ds = new DataOutputStream(gs);
         byte[] buf = (charsetName != null) ? string.getBytes(charsetName) : string.getBytes();
         if (writeLen) {
            // The length is the byte count after encoding, not the character count.
            ds.writeInt(buf.length);
         }
         ds.write(buf, 0, buf.length);
         // Write the remaining compressed data and the gzip trailer before reading the bytes
         gs.finish();
         return bs.toByteArray();
      } catch (IOException ioe) {
         logger.error("Impossible exception thrown in ZipUtils.stringToByteArray(s,s,b)");
         return null;
      } finally {
         try {
            // These streams are always non-null here, because the constructors cannot fail after
            // bs is created.
            ds.close();
            gs.close();
            bs.close();
         } catch (IOException e) {
           logger.error("Couldn't successfully close stream(s) in ZipUtil.stringToByteArray(s,s,b)" + e.toString());
         }
      }
   }
}
