#!/usr/bin/env bash
# What the Android Gradle plugin would do, for Maven: put the AARs' classes on the class path, and build
# R classes + resources.ap_ (app and library resources, compiled by Debian's aapt) for Robolectric.
# Run by pom.xml (exec-maven-plugin, generate-sources) with AARS, TEST_AARS, REPO, MVN, JAVA_HOME set.
set -eu
T=target FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f $FW ]; then  # Debian packages, any arch
  [ "$(id -u)" = 0 ] || { echo "needs: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
path() { IFS=: read -r g a v e <<<"$1"; echo "$REPO/${g//.//}/$a/$v/$a-$v.${e:-aar}"; }
mkdir -p $T/classes $T/test-classes $T/aar

# 1. fetch what the local repo lacks, without transitive deps (androidx POMs don't resolve in Maven)
missing=$(for c in $AARS $TEST_AARS; do [ -f "$(path $c)" ] || echo $c; done)
if [ -n "$missing" ]; then
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>0</version>'
    echo '<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><artifactItems>'
    for c in $missing; do IFS=: read -r g a v e <<<"$c"
      echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${e:-aar}</type></artifactItem>"; done
    echo '</artifactItems></configuration></plugin></plugins></build></project>'; } > $T/fetch.xml
  "$MVN" -B -q -f $T/fetch.xml -Dmaven.repo.local="$REPO" dependency:copy
fi

# 2. unpack each AAR to target/aar/<name>; its classes.jar (and the plain jars) into target/(test-)classes
if [ ! -f $T/aar.done ] || [ pom.xml -nt $T/aar.done ]; then
  unpack() { local out=$T/$1 f d j; shift
    for c; do f=$(path $c)
      if [[ $f == *.aar ]]; then d=$T/aar/$(basename $f .aar); unzip -qo $f -d $d
        for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $out; done
      else unzip -qo $f -d $out; fi
    done; }
  unpack classes $AARS; unpack test-classes $TEST_AARS; touch $T/aar.done
fi

# 3. R.java for the app and each library package with resources, and resources.ap_ (Robolectric also
#    takes the manifest from it). aapt is aapt1 with Android 10's framework: rewrite what it can't read
#    (<id/> shorthand; android:* attributes newer than API 29: dropped, or renamed in styleables).
if [ ! -f $T/res.done ] || [ -n "$(find src/main/res src/main/assets src/main/AndroidManifest.xml $T/aar.done -newer $T/res.done 2>/dev/null)" ]; then
  rm -rf $T/r $T/res && mkdir -p $T/r && cp -r src/main/res $T/res && cp src/main/AndroidManifest.xml $T/r/
  K=$(aapt dump resources $FW | sed -n 's#.* android:attr/\([A-Za-z]*\):.*#\1#p')
  X=$(grep -rhoE 'android:[A-Za-z]+' $T/r $T/res $T/aar/*/res | cut -d: -f2 | sort -u | grep -vxF "$K" | paste -sd'|')
  find $T/r $T/res $T/aar/*/res -name '*.xml' | xargs sed -i -E -e 's#<id (name="[^"]*") */>#<item \1 type="id"/>#g' \
    -e "s#<attr name=\"android:($X)\"/>#<attr format=\"reference\" name=\"android_\1\"/>#" -e "/<item name=\"android:($X)\"/d" \
    -e "s# android:($X|foregroundServiceType)=\"[^\"]*\"##g"
  S=() P=()
  for m in $T/aar/*/AndroidManifest.xml; do d=${m%/*}
    [ ! -d $d/res ] || S+=(-S $d/res)
    [ ! -s $d/R.txt ] || P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $m))
  done
  [ ! -d src/main/assets ] || S+=(-A src/main/assets)
  aapt package -f -m --auto-add-overlay -M $T/r/AndroidManifest.xml -S $T/res "${S[@]}" -I $FW -J $T/r -F $T/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${P[*]}")"
  "$JAVA_HOME/bin/javac" -nowarn -d $T/classes $(find $T/r -name R.java)
  touch $T/res.done
fi
