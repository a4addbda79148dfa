#!/usr/bin/env bash
# Build and test: brings up what the tests need (ARM database stand-in, device stand-ins, CUPS PDF printer),
# then builds the program and runs all tests.
# Usage: bash stubs/test.sh
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/arm/arm-db.sh
bash stubs/devices/build.sh
bash stubs/printing.sh
mvn -B test
