#!/bin/sh
# Starts the Eclipse IDE workbench with this plug-in, from the bundles that
# `mvn package` gathers in target/bundles. Needs a display: xvfb-run -a ./run.sh
cd "$(dirname "$0")/target" || exit 1
bundles=$(for f in "$PWD"/bundles/*; do
	case $f in
	*org.apache.felix.scr*) echo "reference:file:$f@start" ;;
	*org.eclipse.osgi-*|*equinox.launcher*) ;;
	*) echo "reference:file:$f" ;;
	esac
done | paste -sd, -)
exec java -Dderby.system.home="$PWD" -Dosgi.bundles="$bundles" \
	-Dosgi.framework="file:$(ls "$PWD"/bundles/org.eclipse.osgi-*.jar)" \
	-jar bundles/org.eclipse.equinox.launcher-*.jar \
	-application org.eclipse.ui.ide.workbench \
	-configuration "$PWD/configuration" -data "$PWD/workspace" -consoleLog -clean "$@"
