package com.lanlavo.fiscal.daisy
