#!/usr/bin/env bash
# Recursos do app com o aapt do Debian: desempacota os AARs (classes e res), compila os
# recursos do app, do Capacitor e dos AARs num .ap_ e gera os R das bibliotecas.
# Uso: recursos.sh <basedir> <target>
set -euo pipefail
base=$1; alvo=$2
cap=$base/node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
aar=$alvo/aar; gen=$alvo/generated-sources/r; assets=$alvo/assets
rm -rf "$aar/x" "$gen" "$assets"
mkdir -p "$aar/x" "$gen" "$assets" "$alvo/classes" "$alvo/test-classes"

# Classes de cada AAR: as do main vao para classes, as so de teste para test-classes.
res=("-S" "$base/src/main/res" "-S" "$cap/res")
pacotes=(com.getcapacitor.android)
for f in "$aar"/todos/*.aar; do
    nome=$(basename "$f" .aar)
    d=$aar/x/$nome
    unzip -q -o "$f" -d "$d"
    destino=$alvo/test-classes
    [ -f "$aar/main/$nome.aar" ] && destino=$alvo/classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$destino"
    done
    [ -f "$aar/main/$nome.aar" ] || continue
    if [ -d "$d/res" ]; then
        # aapt1 nao aceita <id name="x"/> dentro de values.
        find "$d/res" -path '*values*' -name '*.xml' \
            -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=("-S" "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        [ "$p" = androidx.viewpager ] || pacotes+=("$p")
    fi
done

# Atributos da API 31+ que o framework-res do Debian (API 29) nao tem, nos ids reais.
extra=$alvo/android-extra
mkdir -p "$extra/res/values"
cat > "$extra/AndroidManifest.xml" <<'X'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
X
cat > "$extra/res/values/attrs.xml" <<'X'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
X
aapt package -f -x -M "$extra/AndroidManifest.xml" -S "$extra/res" -I "$framework" \
    -F "$extra/android-extra.apk" 2>&1 | { grep -v 'ResourceType W' || true; }

cp -r "$cap/assets/." "$assets/"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$assets/"

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I "$framework" -I "$extra/android-extra.apk" -A "$assets" -J "$gen" \
    --extra-packages "$(IFS=:; echo "${pacotes[*]}")" -F "$alvo/recursos.ap_" \
    2>&1 | { grep -v 'ResourceType W' || true; }

# O R do app e o de androidx.viewpager sao os do primeiro commit; os ids gerados tem de bater.
python3 - "$gen/tech/bflix/app/R.java" "$base/src/main/java/tech/obbevel/tv/R.java" <<'X'
import re, sys
def ids(arq):
    txt = open(arq).read(); saida = {}
    for tipo, corpo in re.findall(r'class (\w+) \{(.*?)\n    \}', txt, re.S):
        for nome, valor in re.findall(r'int (\w+)\s*=\s*(0x[0-9a-f]+|\d+);', corpo):
            saida[tipo + '.' + nome] = int(valor, 0)
    return saida
gerado, fixo = ids(sys.argv[1]), ids(sys.argv[2])
errados = [k for k in fixo if k in gerado and gerado[k] != fixo[k]]
if errados:
    sys.exit('ids fora de R.java: ' + ', '.join(errados))
X
rm -rf "$gen/tech/bflix" "$gen/tech/obbevel" "$gen/androidx/viewpager/R.java"
