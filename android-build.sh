#!/bin/bash
# The Android build steps that Maven has no plugin for. pom.xml runs it in generate-sources with
# the compile class path, the Kotlin compiler's class path and the synthetic-views plugin's jar.
set -e
cp=$1; kotlinc_cp=$2; synthetic=$3
t=target

# AARs: their classes go on the class path (test AARs on the test class path), their res to aapt
for scope in main test; do
	out=$t/classes; [ $scope = test ] && out=$t/test-classes
	for aar in $t/aar/$scope/*.aar; do
		d=${aar%.aar}
		rm -rf $d; unzip -qo $aar -d $d
		for jar in $d/classes.jar $d/libs/*.jar; do
			if [ -f $jar ]; then unzip -qo $jar -d $out; fi
		done
	done
done

# R, with the resources of every AAR that has some (aapt v1 wants ids as items)
res=; packages=
for d in $t/aar/main/*/; do
	if [ ! -d $d/res ]; then continue; fi
	sed -i 's/<id name=/<item type="id" name=/g' $(find $d/res -path '*/values*/*.xml')
	res="$res -S $d/res"
	packages="$packages:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)"
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
	--extra-packages ${packages#:} -J $t/generated-sources/r -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=uk.ac.mitedor.library\n' \
	$PWD/src/main/AndroidManifest.xml $PWD/$t/resources.ap_ > $t/test-classes/com/android/tools/test_config.properties

# Kotlin, with the synthetic views; android-all's Kotlin 1.9 module files are more than kotlinc 1.7 reads
android_all=$(tr : '\n' <<< "$cp" | grep /android-all-)
if [ ! -f $t/android-all.jar ]; then
	cp $android_all $t/android-all.jar; zip -qd $t/android-all.jar 'META-INF/*.kotlin_module'
fi
rm -rf $t/kotlin-classes
java -cp "$kotlinc_cp" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -nowarn -no-stdlib -no-reflect -jvm-target 17 \
	-Xplugin=$synthetic -P plugin:org.jetbrains.kotlin.android:package=uk.ac.mitedor.library \
	-P "plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" \
	-Xnullability-annotations=@android.annotation:warn \
	-cp "${cp/$android_all/$t/android-all.jar}" -d $t/kotlin-classes src/main/java $t/generated-sources/r
cp -r $t/kotlin-classes/. $t/classes/

# The stand-in server's names and key pair (stubs/LibraryServer.java); the tests' JVM trusts it
mkdir -p $t/stub
echo "127.0.0.1 library.liv.ac.uk api2-eu.libcal.com s.liv.ac.uk localhost" > $t/stub/hosts
if [ ! -f $t/stub/server.p12 ]; then
	keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=library.liv.ac.uk \
		-ext SAN=dns:library.liv.ac.uk,dns:api2-eu.libcal.com,dns:s.liv.ac.uk,dns:localhost \
		-keystore $t/stub/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
fi
