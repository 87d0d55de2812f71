package com.tordato.helpdesk.support.ui
