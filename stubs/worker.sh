#!/bin/bash
# Stand-in for the queue consumer that prefix_config names (in production a PHP CLI worker).
# Usage: worker.sh QUEUE_NAME. It runs until it is stopped, and ends by itself when the
# program that started it ends, so that no worker outlives a run or a test.
echo "worker for $1 started"
while kill -0 "$PPID" 2>/dev/null; do sleep 1; done
