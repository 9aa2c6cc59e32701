// Small stand-in for the unavailable SQL parser library (MySQL mode), covering only what the
// project's visitors read; the shared tokens are in imports/CommonLexer.g4.
lexer grammar OBLexer;

options { caseInsensitive = true; }

import CommonLexer;

LIMIT : 'limit' ;
REGEXP : 'regexp' ;
COMP_NSEQ : '<=>' ;
fragment QUOTED_NAME : '`' ~'`'+ '`' ;
