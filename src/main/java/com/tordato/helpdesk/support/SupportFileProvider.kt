package com.tordato.helpdesk.support

import androidx.core.content.FileProvider

/** FileProvider чата поддержки. */
class SupportFileProvider : FileProvider(R.xml.support_file_paths)
