/*
 * Copies a fixed list of jar files from the current working directory into the lib/ext folder
 * under the running JVM's java.home, printing a line for each copy. Each file is streamed through
 * a 1024-byte buffer. A source or target that cannot be opened ends the program with exit status
 * 0, while other I/O errors are printed and the loop moves on to the next jar.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class installJars {
    public static void main(String[] args) {
        // The names are relative paths, so they resolve against the directory the program is
        // started from.
        String[]  filename = {"sewoojpos.jar", "jcl.jar", "jpos18.jar", "jpos18-controls.jar","xerces.jar", "xercesImpl.jar", "jai_core.jar", "jai_codec.jar"};

        String    javaHomePath = System.getProperty("java.home");
        System.out.println("");
        System.out.println("Java home directory : " + javaHomePath);

        // The target comes from java.home; for example, /opt/jre gives /opt/jre/lib/ext/.
        String    javaExtendDirectory = javaHomePath + "/lib/ext/" ;
        System.out.println("Directory to install the jars : " + javaExtendDirectory);
        System.out.println("");

        System.out.println("Now start copy......");
        System.out.println("");

        try {
            for (int i = 0; i < filename.length; i++) {
                try {
                    String    filepath = filename[i];
                    String    targetpath = javaExtendDirectory + filename[i];

                    File file = new File(filepath);
                    File targetfile = new File(targetpath);
                    InputStream  in  = new FileInputStream(file);
                    OutputStream out = new FileOutputStream(targetfile);

                    byte[] buf = new byte[1024];
                    int    len;
                    boolean copied = false;

                    try {
                        // read returns -1 at end of file, which ends the loop and marks the copy
                        // as complete.
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        copied = true;
                    } finally {
                        // Closed on an I/O error too, and a partly copied jar is removed.
                        in.close();
                        out.close();
                        if (!copied)
                            targetfile.delete();
                    }

                    System.out.println("Copy " + filepath + " to " + targetpath);
                }

                catch(FileNotFoundException ex){
                    System.out.println(ex.getMessage() + " in the specified directory.");
                    // The program stops here, skipping the remaining copies, while jars copied
                    // earlier stay installed.
                    System.exit(0);
                }
                catch(IOException ex){
                    System.out.println(ex.getMessage());
                }
            }
        }
        catch(Exception ex){
            System.out.println(ex);
        }
    }
}
