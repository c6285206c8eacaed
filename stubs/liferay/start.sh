#!/usr/bin/env bash
# Host setup, not project code: runs the plugin in the real Liferay Portal 6.2.5
# on Tomcat 7 (all from Maven Central), laid out the first time in bundle/
# (git-ignored), and serves the outside CMS's stand-in feed (stubs/cms) on
# 127.0.0.1:8000. `start.sh stop` stops both.
set -e
here=$(cd "$(dirname "$0")" && pwd)
top=$(cd "$here/../.." && pwd)
b=$here/bundle
t=$b/tomcat

if [ "$1" = stop ]; then
  "$t/bin/shutdown.sh" || true
  kill "$(cat "$b/cms.pid")" 2>/dev/null || true
  exit 0
fi

get() { mvn -B -q dependency:copy -Dartifact="$1" -DoutputDirectory="$2"; }

if [ ! -d "$t" ]; then
  mkdir -p "$b/dl"
  get org.apache.tomcat:tomcat:7.0.109:tar.gz "$b/dl"
  get com.liferay.portal:portal-web:6.2.5:war "$b/dl"
  tar xzf "$b/dl/tomcat-7.0.109.tar.gz" -C "$b"
  mv "$b/apache-tomcat-7.0.109" "$t"
  rm -rf "$t"/webapps/* "$t"/lib/ecj-*.jar
  unzip -q "$b/dl/portal-web-6.2.5.war" -d "$t/webapps/ROOT"
  get org.eclipse.jdt:ecj:3.27.0 "$t/lib"
  for a in com.liferay.portal:portal-service:6.2.5 javax.portlet:portlet-api:2.0 \
      org.hsqldb:hsqldb:2.3.2 javax.mail:mail:1.4.7 \
      javax.activation:activation:1.1.1 javax.transaction:jta:1.1 \
      org.hibernate.javax.persistence:hibernate-jpa-2.0-api:1.0.1.Final \
      javax.ccpp:ccpp:1.0 com.beetstra.jutf7:jutf7:1.0.0; do
    get "$a" "$t/lib/ext"
  done
  sed -i '/^common.loader=/s#$#,${catalina.home}/lib/ext,${catalina.home}/lib/ext/*.jar#' \
    "$t/conf/catalina.properties"
  mkdir -p "$t/conf/Catalina/localhost" "$b/agent"
  echo '<Context path="" crossContext="true"></Context>' \
    > "$t/conf/Catalina/localhost/ROOT.xml"
  cat > "$t/webapps/ROOT/WEB-INF/classes/portal-ext.properties" <<EOP
liferay.home=$b
setup.wizard.enabled=false
browser.launcher.url=
terms.of.use.required=false
users.reminder.queries.enabled=false
hot.deploy.dependency.management.enabled=false
EOP
  cat > "$t/webapps/ROOT/WEB-INF/classes/META-INF/ext-spring.xml" <<'EOX'
<?xml version="1.0"?>
<beans xmlns="http://www.springframework.org/schema/beans" xmlns:util="http://www.springframework.org/schema/util" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:schemaLocation="http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans-3.0.xsd http://www.springframework.org/schema/util http://www.springframework.org/schema/util/spring-util-3.0.xsd">
  <util:constant id="org.apache.lucene.util.Version" static-field="org.apache.lucene.util.Version.LUCENE_35" />
</beans>
EOX
  javac -d "$b/agent" "$here/Agent.java"
  echo "Premain-Class: Agent" > "$b/agent/manifest"
  jar cfm "$b/agent.jar" "$b/agent/manifest" -C "$b/agent" Agent.class
  echo "CATALINA_OPTS=\"-Xmx2g -XX:MaxMetaspaceSize=768m -Dfile.encoding=UTF8 -Duser.timezone=GMT -Djava.awt.headless=true -javaagent:$b/agent.jar\"" \
    > "$t/bin/setenv.sh"
fi

[ -f "$top/target/cmssync-portlet.war" ] || (cd "$top" && mvn -B -q package -DskipTests)
mkdir -p "$t/logs" "$b/deploy"
: > "$t/logs/catalina.out"
"$t/bin/startup.sh"
echo "Waiting for the portal (about 1-2 minutes)..."
until grep -q "Server startup in" "$t/logs/catalina.out"; do sleep 5; done
cp "$top/target/cmssync-portlet.war" "$b/deploy/"
until grep -q "for cmssync-portlet is available" "$t/logs/catalina.out"; do sleep 3; done

cd "$here/../cms"
nohup python3 -m http.server 8000 --bind 127.0.0.1 > "$b/cms.log" 2>&1 &
echo $! > "$b/cms.pid"
echo "Portal: http://localhost:8080 (test@liferay.com / test)"
echo "Feed:   http://127.0.0.1:8000/feed.json"
