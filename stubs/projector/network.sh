#!/usr/bin/env bash
# The projectors' own test hosts (root only): a bridge 10.200.0.1/24 on this machine and the
# network namespaces projector1 (10.200.0.2) and projector2 (10.200.0.3) on it. Probes to
# 10.200.0.255 reach both. "network.sh up" makes them, "network.sh down" removes them.
set -u
if [ "${1:-}" = down ]; then
	for n in 1 2; do ip netns del projector$n 2>/dev/null; done
	ip link del projectors 2>/dev/null
	exit 0
fi
set -e
ip link add projectors type bridge
ip addr add 10.200.0.1/24 brd 10.200.0.255 dev projectors
ip link set projectors up
for n in 1 2; do
	ip netns add projector$n
	ip link add projector$n type veth peer name eth0 netns projector$n
	ip link set projector$n master projectors up
	ip netns exec projector$n ip addr add 10.200.0.$((n + 1))/24 brd 10.200.0.255 dev eth0
	ip netns exec projector$n ip link set eth0 up
	ip netns exec projector$n ip link set lo up
done
