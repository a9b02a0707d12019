#!/usr/bin/env bash
# Starts the stand-in servers of stubs/server on this machine (127.0.0.1:443 and :80, named by
# stubs/hosts), runs the given command, then stops them. The self-signed certificate (SAN = the
# names in stubs/hosts) and the trust store the tests and the start use are made here with keytool.
set -u
cd "$(dirname "$0")/.."
dir=stubs/.cert
if [ ! -f $dir/truststore.jks ]; then
  mkdir -p $dir
  san=$(grep -v '^#' stubs/hosts | tr -s ' ' '\n' | grep '\.example$' | sed 's/^/dns:/' | paste -sd, -)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub.example \
    -ext "san=$san" -keystore $dir/server.jks -storepass changeit -keypass changeit -noprompt >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore $dir/server.jks -storepass changeit -file $dir/stub.cer >/dev/null 2>&1
  keytool -importcert -alias stub -file $dir/stub.cer -keystore $dir/truststore.jks -storepass changeit -noprompt >/dev/null 2>&1
fi
ip=${STUB_IP:-127.0.0.1}   # another loopback address lets two runs go on side by side
out=target/stub-server-$ip
rm -rf $out && mkdir -p $out
sed "s/^127\.0\.0\.1 /$ip /" stubs/hosts > $out/hosts   # give it with -Dstub.hosts=<this file> when ip is not 127.0.0.1
gson=$(find ~/.m2/repository/com/google/code/gson/gson -name 'gson-*.jar' | sort | tail -1)
[ -n "$gson" ] || { mvn -q dependency:get -Dartifact=com.google.code.gson:gson:2.8.5 >/dev/null; gson=$(find ~/.m2/repository/com/google/code/gson/gson -name 'gson-*.jar' | sort | tail -1); }
javac -encoding UTF-8 -cp "$gson" -d $out $(find stubs/server -name '*.java') || exit 1
java -cp "$out:$gson" -Dstub.ip=$ip -Dstub.keystore=$dir/server.jks -Dstub.data=stubs/server/data stubserver.StubServer >$out/server.log 2>&1 &
pid=$!
for i in $(seq 1 50); do (exec 3<>/dev/tcp/$ip/443) 2>/dev/null && break; sleep 0.2; done
"$@"
rc=$?
kill $pid 2>/dev/null
exit $rc
