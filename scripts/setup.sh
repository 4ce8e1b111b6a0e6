#!/usr/bin/env bash
# Installs what the build needs before Maven resolves the app's dependencies:
# Debian's aapt and framework-res.apk, and the Android libraries (AARs) unpacked under
# target/aar/<artifactId>/ (classes.jar, res/, AndroidManifest.xml), with each classes.jar put in
# the local Maven repository as the plain jar of the same coordinates (pom.xml names them as jars).
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi

AARS="
androidx.appcompat:appcompat:1.2.0
androidx.appcompat:appcompat-resources:1.2.0
androidx.core:core:1.3.2
androidx.fragment:fragment:1.2.5
androidx.activity:activity:1.1.0
androidx.savedstate:savedstate:1.0.0
androidx.lifecycle:lifecycle-runtime:2.2.0
androidx.lifecycle:lifecycle-viewmodel:2.2.0
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.2.0
androidx.lifecycle:lifecycle-livedata-core:2.2.0
androidx.lifecycle:lifecycle-livedata:2.2.0
androidx.recyclerview:recyclerview:1.1.0
androidx.viewpager:viewpager:1.0.0
androidx.viewpager2:viewpager2:1.0.0
androidx.coordinatorlayout:coordinatorlayout:1.1.0
androidx.customview:customview:1.1.0
androidx.drawerlayout:drawerlayout:1.0.0
androidx.loader:loader:1.0.0
androidx.arch.core:core-runtime:2.1.0
androidx.vectordrawable:vectordrawable:1.1.0
androidx.vectordrawable:vectordrawable-animated:1.1.0
androidx.interpolator:interpolator:1.0.0
androidx.cursoradapter:cursoradapter:1.0.0
androidx.transition:transition:1.3.0
androidx.cardview:cardview:1.0.0
androidx.annotation:annotation-experimental:1.0.0
androidx.versionedparcelable:versionedparcelable:1.1.0
com.google.android.material:material:1.2.1
androidx.test:monitor:1.8.0
com.github.bumptech.glide:glide:4.11.0
com.github.bumptech.glide:gifdecoder:4.11.0
androidx.exifinterface:exifinterface:1.0.0
com.daimajia.androidanimations:library:2.4
com.daimajia.easing:library:2.4
com.tom-roush:pdfbox-android:2.0.27.0
"

REPO=$(mvn -B -q help:evaluate -Dexpression=settings.localRepository -DforceStdout 2>/dev/null | sed 's/\x1b\[[0-9;]*m//g')
REPO=${REPO:-$HOME/.m2/repository}
mkdir -p target/aar
missing=""
for gav in $AARS; do
  IFS=: read -r g a v <<<"$gav"
  jar="$REPO/${g//.//}/$a/$v/$a-$v.jar"
  dir="target/aar/$g.$a"
  [ -f "$jar" ] && [ -d "$dir" ] || missing="$missing $gav"
done

if [ -n "$missing" ]; then
  tmp=$(mktemp -d)
  {
    echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
    echo '<groupId>local</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
    for gav in $missing; do
      IFS=: read -r g a v <<<"$gav"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo '</dependencies></project>'
  } >"$tmp/pom.xml"
  mvn -q -B -f "$tmp/pom.xml" dependency:copy-dependencies -DexcludeTransitive=true \
      -Dmdep.useRepositoryLayout=true -DoutputDirectory="$tmp/out"
  for gav in $missing; do
    IFS=: read -r g a v <<<"$gav"
    dir="target/aar/$g.$a"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$tmp/out/${g//.//}/$a/$v/$a-$v.aar" -d "$dir"
    [ -f "$dir/classes.jar" ] || (cd "$dir" && zip -q classes.jar AndroidManifest.xml)
    mkdir -p "$REPO/${g//.//}/$a/$v"
    cp "$dir/classes.jar" "$REPO/${g//.//}/$a/$v/$a-$v.jar"
  done
  rm -rf "$tmp"
fi
