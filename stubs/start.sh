#!/usr/bin/env bash
# The start: builds the app and launches it in Robolectric (the Android host here) against the backend
# stand-in; prints the texts of the launcher screen and writes target/start-screen.png (stubs/start/standin/AppStart.java).
cd "$(dirname "$0")/.." && exec mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "$@"
