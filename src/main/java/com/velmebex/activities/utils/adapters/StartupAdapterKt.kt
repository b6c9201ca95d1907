package com.velmebex.activities.utils.adapters
