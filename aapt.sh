#!/bin/sh
# Packs the manifest, res/ and assets/ into target/resources.ap_, each resource under the id R.java gives it.
set -e
FW=/usr/share/android-framework-res/framework-res.apk
R=src/main/java/com/solletro/android/pe/R.java
T=target/aapt
rm -rf $T && mkdir -p $T/gen $T/res/values src/main/assets
ids() { awk -v t="$1" '$0 ~ "class " t " " {f=1; next} f && /}/ {f=0} f && /=0x/ {sub(/.* int /, ""); sub(/;/, ""); print}' "$2"; }
{ echo '<resources>'; ids id $R | sed 's/=.*//; s/.*/<item type="id" name="&"\/>/'; echo '</resources>'; } > $T/res/values/ids.xml
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -S $T/res --auto-add-overlay -I $FW -J $T/gen
{ echo '<resources>'
  for t in $(awk '/public static final class/ {print $5}' $T/gen/R.java); do
    [ $t = styleable ] && continue
    ids $t $T/gen/R.java | sed 's/=.*//' | LC_ALL=C sort > $T/names
    ids $t $R | LC_ALL=C sort -t= -k1,1 | LC_ALL=C join -t= - $T/names | sed "s/\(.*\)=\(.*\)/<public type=\"$t\" name=\"\1\" id=\"\2\"\/>/"
  done
  echo '</resources>'; } > $T/res/values/public.xml
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -S $T/res --auto-add-overlay -A src/main/assets -I $FW -J $T/gen -F target/resources.ap_
