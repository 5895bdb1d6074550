// Android build steps that plain Maven lacks, run by GMavenPlus at `initialize`:
// unpacks every AAR dependency (classes.jar goes on the class path in its place), merges the
// libraries' manifests into the app's, runs Debian's aapt for the app's and the libraries' R
// classes and the resource package that Robolectric loads, writes BuildConfig from Maven
// properties, and adds the main sources.
import org.apache.maven.artifact.handler.ArtifactHandler
import org.apache.maven.plugin.MojoFailureException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

File base = project.basedir
File target = new File(project.build.directory)
File aarRoot = new File(target, 'aar')
File android = new File(target, 'android')
File rDir = new File(target, 'generated-sources/aapt')
File configDir = new File(target, 'generated-sources/buildconfig')
android.mkdirs()

// 1. AARs: classes.jar (with libs/*.jar merged in), res/ and the manifest of each.
def jarHandler = session.container.lookup(ArtifactHandler, 'jar')
def libraries = []
project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    File dir = new File(aarRoot, "${artifact.groupId}-${artifact.artifactId}-${artifact.version}")
    File classes = new File(dir, 'classes.jar')
    if (!classes.exists()) {
        dir.mkdirs()
        def zip = new ZipFile(artifact.file)
        def jars = []
        zip.entries().each { ZipEntry entry ->
            if (entry.directory) return
            if (entry.name == 'classes.jar' || entry.name == 'AndroidManifest.xml' || entry.name == 'R.txt' ||
                    entry.name.startsWith('res/') || (entry.name.startsWith('libs/') && entry.name.endsWith('.jar'))) {
                File out = new File(dir, entry.name)
                out.parentFile.mkdirs()
                out.withOutputStream { it << zip.getInputStream(entry) }
                if (entry.name.startsWith('libs/')) jars << out
            }
        }
        zip.close()
        File merged = new File(dir, 'merged.jar')
        def seen = [] as Set
        merged.withOutputStream { stream ->
            def out = new ZipOutputStream(stream)
            ([classes] + jars).findAll { it.exists() }.each { jar ->
                def input = new ZipFile(jar)
                input.entries().each { ZipEntry entry ->
                    if (entry.directory || !seen.add(entry.name)) return
                    out.putNextEntry(new ZipEntry(entry.name))
                    out << input.getInputStream(entry)
                    out.closeEntry()
                }
                input.close()
            }
            out.finish()
        }
        classes.delete()
        merged.renameTo(classes)
        // Fixes that aapt 1 (API 29) needs on the libraries' values.
        File res = new File(dir, 'res')
        if (res.isDirectory()) res.eachFileRecurse { File file ->
            if (!file.name.endsWith('.xml') || !file.parentFile.name.startsWith('values')) return
            String text = file.getText('UTF-8')
            String fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
            if (fixed != text) file.write(fixed, 'UTF-8')
        }
    }
    artifact.file = classes
    artifact.artifactHandler = jarHandler
    libraries << dir
}

// 2. Manifest: the app's, with the libraries' permissions and application children.
String applicationId = project.properties['android.applicationId']
String manifest = new File(base, 'src/main/AndroidManifest.xml').getText('UTF-8')
def packages = []
def permissions = new LinkedHashMap<String, String>()
def components = new StringBuilder()
libraries.each { File dir ->
    File file = new File(dir, 'AndroidManifest.xml')
    if (!file.exists()) return
    String text = file.getText('UTF-8').replace('${applicationId}', applicationId)
    def pkg = (text =~ /package="([^"]+)"/)
    if (pkg.find()) packages << pkg.group(1)
    (text =~ /(?s)<(uses-permission|permission)\b[^>]*?(\/>|>.*?<\/\1>)/).each { match ->
        def name = (match[0] =~ /android:name="([^"]+)"/)
        if (name.find() && !manifest.contains("\"${name.group(1)}\"")) permissions.putIfAbsent(name.group(1), match[0])
    }
    def app = (text =~ /(?s)<application\b[^>]*?>(.*?)<\/application>/)
    if (app.find()) components.append(app.group(1)).append('\n')
}
// A component that several libraries declare (Firebase's ComponentDiscoveryService, each with its
// registrars as meta-data) becomes one element holding all their children, as Android's merger does.
def repeated = [:]
String libraryComponents = components.toString().replaceAll(/(?s)<(service|receiver|provider|activity)\s+android:name="([^"]+)"([^>]*?)(?<!\/)>(.*?)<\/\1>/) { all, tag, name, attrs, body ->
    if (repeated.containsKey(name)) { repeated[name] << body; return '' }
    repeated[name] = new StringBuilder(body)
    "<$tag android:name=\"$name\"$attrs>\u0000$name\u0000</$tag>"
}.replaceAll(/\u0000([^\u0000]*)\u0000/) { all, name -> repeated[name].toString() }
String merged = manifest
    .replaceFirst(/(?s)(<manifest\b[^>]*?)>/, { all, head ->
        (head.contains('xmlns:tools') ? head : head + ' xmlns:tools="http://schemas.android.com/tools"') + '>\n' +
            permissions.values().join('\n') })
    .replace('</application>', libraryComponents + '</application>')
File mergedManifest = new File(android, 'AndroidManifest.xml')
mergedManifest.write(merged, 'UTF-8')

// 3. aapt: R classes and the resource package.
File apk = new File(android, 'resources.ap_')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
               '-M', mergedManifest.path, '-I', project.properties['android.frameworkRes'],
               '-S', new File(base, 'src/main/res').path]
libraries.collect { new File(it, 'res') }.findAll { it.isDirectory() }.each { command += ['-S', it.path] }
rDir.deleteDir()
rDir.mkdirs()
command += ['-J', rDir.path, '--extra-packages', packages.unique().join(':'), '-F', apk.path]
def process = command.execute()
def errors = new StringBuffer()
process.consumeProcessErrorStream(errors)
process.inputStream.text
if (process.waitFor() != 0) throw new MojoFailureException('aapt failed: ' + errors)
// The app's own R is src/main/java/co/velverel/app/R.java, with the ids that public.xml pins.
new File(rDir, applicationId.replace('.', '/') + '/R.java').delete()

File testConfig = new File(target, 'generated-test-resources/android/com/android/tools/test_config.properties')
testConfig.parentFile.mkdirs()
testConfig.text = "android_resource_apk=${apk.path}\nandroid_merged_manifest=${mergedManifest.path}\n" +
    "android_custom_package=${applicationId}\n"

// 4. BuildConfig from its template, with Maven properties in place of ${…}.
File template = new File(base, 'src/main/buildconfig/BuildConfig.java')
File config = new File(configDir, applicationId.replace('.', '/') + '/BuildConfig.java')
config.parentFile.mkdirs()
config.write(template.getText('UTF-8').replaceAll(/\$\{([^}]+)\}/) { all, key ->
    def value = project.properties[key]
    if (value == null) throw new MojoFailureException("BuildConfig: property ${key} is not set")
    value
}, 'UTF-8')

// 5. Main sources.
File mainJava = new File(base, 'src/main/java')
project.compileSourceRoots.clear()
[mainJava, configDir, rDir].each { project.addCompileSourceRoot(it.path) }
project.addTestCompileSourceRoot(new File(base, 'stubs/kotlin').path)
def testResource = new org.apache.maven.model.Resource()
testResource.directory = testConfig.parentFile.parentFile.parentFile.parentFile.path
project.addTestResource(testResource)
