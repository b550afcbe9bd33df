package com.ixrivia.xepx.ant;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.CommandlineJava;
import org.apache.tools.ant.types.Environment;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;
import org.apache.tools.ant.util.FileUtils;

/**Publishing Task that executes XEP.
 *
 * <pre>
 *
 * <b>Attributes</b>:
 *
 * classpath="path" optional.
 *     A path specifying where the java classes implemented by
 *     the transformation engine reside.
 *     If omitted, check all directories listed in 'java.class.path'
 *     system property.
 *
 * classpathref="pathid" optional.
 *     A reference to a path specifying where the java classes
 *     implemented by the transformation engine reside.
 *
 * in="file" optional.
 *     An input file (see also: fileset).
 *
 * out="file" optional.
 *     An output file to be generated (see also: in).
 *
 * destdir="dir" optional.
 *     A directory for all output files to be generated from input files
 *     specified as input with a fileset.
 *
 * overwrite="true|false" optional, default is true.
 *     Whether it is appropriate to overwrite an already existing output
 *     file (see also: in, out, destdir).
 *     If false, overwrite only in the case that input or style file is
 *     newer than output file.
 *
 * style="file" optional.
 *     The name of the XSL stylesheet file (if supported by the
 *     transformation engine).
 *
 * format="PDF" optional, defaults to "PDF".
 *
 * <b>Subelements</b>:
 *
 * sysproperty optional multiple.
 *     VM system property.
 *
 * param optional, multiple.
 *     A parameter (for an XSL stylesheet).
 *
 * fileset optional.
 *     Specification of one or more input files to be
 *     transformed.
 *
 * classpath optional.
 *     Like the "classpath" attribute.
 *
 * <b>Parameter</b>
 *
 * name="name"
 *     Name of the parameter to an XSL stylesheet.
 *
 * expression="expression"
 *     Expression for the parameter.
 *     If the expression is a string, it must be quoted,
 *     e.g. expression="'Hello'".
 *
 * <b>Note on the use of nested 'sysproperty' elements</b>
 *
 * The system properties are set before and restored after
 * every run of the transformation engine.
 * </pre>
 */
public class XEPTask extends org.apache.tools.ant.Task {
    /**
     * Classpath of this task.
     */
    private Path classpath = null;
    /**
     * Holds the system properties set for the duration of the task.
     */
    private CommandlineJava cmdl = new CommandlineJava();
    /** Input filesets */
    private Vector filesets = new Vector();

    // ============================== Initialisation parameters ===============

    /** Input file */
    private File in = null;

    /** Output file */
    private File out = null;

    /** Destination directory for filesets */
    private File destDir = null;

    /** Overwrite */
    private boolean overwrite = true;

    /** Stylesheet */
    private String style = null;

    /** Format */
    private String format = "PDF";

    // ================================= For XSLT processor =====================

    private Vector params = new Vector();

    // ================================= For internal use ===========================

    private FileUtils fileUtils = FileUtils.newFileUtils();

    // ============================== Properties of Task element ===================

    /**
     * Sets the input (source) file.
     */
    public void setIn(File in) {
        this.in = in;
    }

    /** Sets the output (target) file */
    public void setOut(File out) {
        this.out = out;
    }

    /** Sets the destination directory (see also: in, out, overwrite) */
    public void setDestdir(File destDir) {
        this.destDir = destDir;
    }

    /** Whether to overwrite if target file already exists */
    public void setOverwrite(boolean o) {
        overwrite = o;
    }

    /** Sets th stylesheet */
    public void setStyle(String s) {
        style = s;
    }

    /** Sets the format */
    public void setFormat(String f) {
        format = f;
    }

    /** A system property */
    public void addSysproperty(Environment.Variable s) {
        cmdl.addSysproperty(s);
    }

    /** A parameter for the XSL stylesheet */
    public Param createParam() {
        // The param is registered before Ant fills in its name and expression, so the list holds
        // the same object the setters later change.
        Param p = new Param();
        params.addElement(p);
        return p;
    }

    /**
     * Sets classpath
     */
    public void setClasspath(Path classpath) {
        // Repeated classpath attributes or elements add to one path rather than replace it.
        if (this.classpath == null) {
            this.classpath = classpath;
        } else {
            this.classpath.append(classpath);
        }
    }

    public Path createClasspath() {
        if (classpath == null) {
            classpath = new Path(getProject());
        }
        // Each call adds a fresh nested path to the single task classpath.
        return classpath.createPath();
    }

    public void setClasspathRef(Reference r) {
        // A classpathref becomes one more nested entry, so it combines with any other classpath
        // given.
        createClasspath().setRefid(r);
    }

    /**
     * Sets the path of input files for XSL transformation
     * Ignored when an input file is set.
     */
    public void addFileset(FileSet set) {
        filesets.addElement(set);
    }

    public XEPTask() {
    }

    /**
     * Executes the task.
     *
     * This reflects the task to a class of which we cannot assume
     * a priori that it is loadable.
     *
     * @exception BuildException if the task fails
     */
    public void execute() throws BuildException {
        // Properties stay in effect for the whole run and are put back in the finally block, even
        // when loading or formatting fails.
        cmdl.getSystemProperties().setSystem();
        try {
            // The engine is loaded by name and called through reflection, so this task class loads
            // even when the formatter classes are absent from Ant's own classpath.
            Class engineClass = loadClass("com.ixrivia.xepx.ant.XSLEngine");

            Object engine = engineClass.newInstance();
            process(engine);

            // Reached only after every input has been processed without an exception.
            Method cleanUp = engineClass.getDeclaredMethod("cleanup");
            cleanUp.invoke(engine);

        } catch (BuildException e) {
            // Rethrown as is so it is not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new BuildException(e);
        } finally {
            cmdl.getSystemProperties().restoreSystem();
        }
    }

    /**
     * @exception BuildException thrown for any exception
     * thrown by an Exception method invoked, wrapping the
     * actually thrown exception.
     */
    private void process(Object engine) throws BuildException {
        try {
            Class xslClass = engine.getClass();

            Method m = null;

            // This must come first: it fixes the output format and stylesheet that every later
            // process call uses, and it returns the target extension. An unknown format fails
            // here, wrapped in a BuildException, before any file is touched.
            m = xslClass.getDeclaredMethod(
                "createTransformer", String.class, Vector.class, String.class);
            String targetExt = (String) m.invoke(engine, style, params, format);

            // A set input file wins, and filesets are then ignored.
            if (in == null) {
                // Process filesets
                for (int i = 0; i < filesets.size(); i++) {
                    FileSet fs = (FileSet) filesets.elementAt(i);
                    DirectoryScanner ds = fs.getDirectoryScanner(getProject());
                    String[] srcFiles = ds.getIncludedFiles();
                    for (int j = 0; j < srcFiles.length; j++) {
                        File srcFile = fileUtils.resolveFile(ds.getBasedir(), srcFiles[j]);
                        // Without destdir the output lands beside its source. With destdir the
                        // source's relative path is kept, so "sub/a.fo" becomes destdir/sub/a.pdf;
                        // the engine creates missing subdirectories.
                        File outFile = setExt(destDir == null
                                ? srcFile
                                : fileUtils
                                    .resolveFile(
                                        fileUtils.normalize(destDir.getAbsolutePath()),
                                        srcFiles[j]
                                    ),
                                targetExt
                        );
                        m = xslClass.getDeclaredMethod(
                            "process", File.class, File.class, boolean.class
                        );
                        m.invoke(engine, srcFile, outFile, overwrite);
                    }
                }
            } else {
                // Process a single file
                if (out == null) {
                    // The default output is the input with its extension replaced, such as
                    // "doc.fo" becoming "doc.pdf".
                    out = setExt(in, targetExt);
                }
                m = xslClass.getDeclaredMethod(
                    "process", File.class, File.class, boolean.class
                );
                m.invoke(engine, in, out, overwrite);
            }
        } catch (Exception e) {
            throw new BuildException(e instanceof InvocationTargetException ? e.getCause() : e);
        }
    }

    /** Set the extension of output files */
    private File setExt(File in, String ext) {
        String path = in.getAbsolutePath();
        // Only a dot in the file name counts, not one in a folder name.
        int dot = path.lastIndexOf('.');
        // A null or empty extension removes the old one: "/d/a.fo" becomes "/d/a".
        String suffix = ext == null || ext.equals("") ? "" : "." + ext;
        // With no dot the extension is appended: "/d.x/readme" becomes "/d.x/readme.pdf".
        return dot > path.lastIndexOf(File.separatorChar)
            ? new File(path.substring(0, dot) + suffix)
            : new File(path + suffix);
    }

    /**
     *
     * Load class of the implementation of the transformer.
     */
    private Class loadClass(String className) throws Exception {
        if (classpath == null) {
            return Class.forName(className);
        } else {
            // The last argument makes the loader try its parent, the task's own loader, first, so
            // classes already visible to the task take precedence over the given classpath.
            ClassLoader cl = new AntClassLoader(getClass().getClassLoader(), getProject(), classpath, true);
            return Class.forName(className, true, cl);
        }
    }
};
