# Jython template of WsAdminTask. The task puts the nested <scriptdata> in place of the script
# token, indented one level, and the path of the result properties file in place of the
# resprops token. The script records its results with setResult(key, value); they are written
# to that file as properties, which the task then loads under its resultPrefix.
# Written for both Jython 2 and Python 3.
results = {}

def setResult(key, value):
    results[str(key)] = str(value)

def runScript():
@script@

runScript()

out = open('@resprops@', 'w')
for key in results.keys():
    out.write(key + '=' + results[key].replace('\\', '\\\\') + '\n')
out.close()
