#!/bin/sh
# Stand-in for the device's boot guard, /system/bin/dorlarex-bootguard.sh, which is part of the
# device image, not of this project. It takes the commands core.ScriptGuard gives it and keeps
# the same records; it changes no system files.
#
# State: the folder named by the environment variable DORLAREX_GUARD_DIR (ScriptGuard's env),
# made on first use. Its file "pending" holds the armed install (kind, build, dir, starts) and
# "rolled" the last rollback (kind, build, reason) until it is acknowledged.
#
# Commands:
#   arm patch BUILD DIR   arm a patch install of BUILD, DIR being its rollback folder
#   arm system BUILD      arm a system image install of BUILD
#   ok                    keep the armed build
#   fail REASON           give the armed build up: it is recorded as rolled back for REASON
#   ack                   the rollback was seen; its record goes
#   status                print key=value lines: pending, kind, build, starts, dir,
#                         rolled_back, rolled_kind, rolled_build, rolled_reason
#   boot                  the device's own step, run once at each start: a start into an armed
#                         build is counted; the start after MAX_STARTS gives the build up with
#                         reason "starts"
# ok and fail refuse when nothing is armed; arm replaces an armed install.

MAX_STARTS=3

dir=${DORLAREX_GUARD_DIR:?DORLAREX_GUARD_DIR is not set}
mkdir -p "$dir" || exit 1

# put FILE: writes stdin to FILE in one rename.
put() {
	cat > "$dir/$1.tmp" && mv "$dir/$1.tmp" "$dir/$1"
}

# get KEY: the value of KEY in the pending record.
get() {
	sed -n "s/^$1=//p" "$dir/pending"
}

armed() {
	[ -f "$dir/pending" ] || { echo "nothing is armed"; exit 1; }
}

# give_up REASON: the armed build is recorded as rolled back.
give_up() {
	printf 'kind=%s\nbuild=%s\nreason=%s\n' "$(get kind)" "$(get build)" "$1" | put rolled &&
		rm "$dir/pending"
}

case "$1 $2" in
"arm patch" | "arm system")
	case "$3" in
	'' | *[!0-9]*) echo "bad build: $3"; exit 2 ;;
	esac
	printf 'kind=%s\nbuild=%s\ndir=%s\nstarts=0\n' "$2" "$3" "$4" | put pending
	;;
"ok "*)
	armed
	rm "$dir/pending"
	;;
"fail "*)
	armed
	give_up "${2:-failed}"
	;;
"ack "*)
	rm -f "$dir/rolled"
	;;
"status "*)
	if [ -f "$dir/pending" ]; then echo pending=yes; cat "$dir/pending"; else echo pending=no; fi
	if [ -f "$dir/rolled" ]; then echo rolled_back=yes; sed 's/^/rolled_/' "$dir/rolled"; else echo rolled_back=no; fi
	;;
"boot "*)
	[ -f "$dir/pending" ] || exit 0
	starts=$(($(get starts) + 1))
	if [ "$starts" -gt "$MAX_STARTS" ]; then
		give_up starts
	else
		sed "s/^starts=.*/starts=$starts/" "$dir/pending" | put pending
	fi
	;;
*)
	echo "usage: $0 arm patch BUILD DIR | arm system BUILD | ok | fail REASON | ack | status | boot"
	exit 2
	;;
esac
