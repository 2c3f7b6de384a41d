// Runs in the initialize phase (gmavenplus). Maven puts no AAR on a class path, so every resolved AAR is
// exploded into target/aars, its artifact is pointed at its classes.jar and marked as added to the class
// path. Then Debian's aapt makes R for the app and for each AAR package with resources, and Robolectric is
// told where the packaged resources and the manifest are.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def aars = new File(target, 'aars')
def resDirs = []
def packages = []

project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def dir = new File(aars, "${artifact.groupId}-${artifact.artifactId}-${artifact.version}")
    if (!new File(dir, 'AndroidManifest.xml').exists()) {
        new java.util.zip.ZipFile(artifact.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { entry ->
                def out = new File(dir, entry.name)
                out.parentFile.mkdirs()
                out.withOutputStream { it << zip.getInputStream(entry) }
            }
        }
    }
    def classes = new File(dir, 'classes.jar')
    artifact.file = classes
    def handler = new DefaultArtifactHandler('aar')
    handler.addedToClasspath = true
    handler.extension = 'jar'
    artifact.artifactHandler = handler

    def res = new File(dir, 'res')
    if (res.isDirectory()) resDirs << res
    def rTxt = new File(dir, 'R.txt')
    if (rTxt.exists() && rTxt.length() > 0) {
        packages << new groovy.xml.XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.toString()
    }
}

def base = project.basedir
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def rDir = new File(target, 'generated-sources/r')
def apk = new File(target, 'android/resources.ap_')
rDir.mkdirs()
apk.parentFile.mkdirs()

def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '-M', manifest.path, '-S', new File(base, 'src/main/res').path]
resDirs.each { command += ['-S', it.path] }
command += ['-I', project.properties['framework.res'],
            '--extra-packages', packages.unique().join(':'),
            '-J', rDir.path, '-F', apk.path]
def process = command.execute()
def output = new StringBuffer()
process.consumeProcessOutput(output, output)
if (process.waitFor() != 0) {
    throw new IllegalStateException("aapt failed:\n${output}")
}

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_resource_apk=${apk.path}\nandroid_merged_manifest=${manifest.path}\nandroid_custom_package=tv.vhx\n"
